/*
 * The app's one screen: a ReactActivity with no code of its own.
 */
package com.ixsatec;

import com.facebook.react.ReactActivity;

public class MainActivity extends ReactActivity {
}
