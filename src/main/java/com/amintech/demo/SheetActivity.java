/*
 * The class register sheet screen; its views and settings come with the sheet's own job.
 */
package com.amintech.demo;

import android.app.Activity;

public class SheetActivity extends Activity {
}
