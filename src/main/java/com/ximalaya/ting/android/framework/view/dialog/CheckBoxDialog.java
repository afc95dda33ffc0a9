/*
 * Declares the CheckBoxDialog class, which has no fields or methods.
 */
package com.ximalaya.ting.android.framework.view.dialog;

public class CheckBoxDialog{
}
