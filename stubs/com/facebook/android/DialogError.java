// Stand-in for Facebook's SDK: an error of the login dialog's page.
package com.facebook.android;

public class DialogError extends Throwable {
}
