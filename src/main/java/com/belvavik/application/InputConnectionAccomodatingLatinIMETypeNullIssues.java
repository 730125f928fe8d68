/*
 * An input connection for EngineGLJNIView. On API 14 and later it keeps a private editable that
 * always holds one character with the cursor after it, so a keyboard backspace always has text to
 * act on. It also turns a one-character backspace into DEL key down and up events. Below API 14
 * both overridden calls fall through to BaseInputConnection.
 */
package com.belvavik.application;

import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;

public class InputConnectionAccomodatingLatinIMETypeNullIssues extends BaseInputConnection
{
	public InputConnectionAccomodatingLatinIMETypeNullIssues( EngineGLJNIView targetView, boolean fullEditor )
	{
		super(targetView, fullEditor);
		mView = targetView;
	}

	//
	// A single-character backspace is sent as DEL key events instead.
	//
	@Override
	public boolean deleteSurroundingText(int leftLength, int rightLength)
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH && leftLength == 1 && rightLength == 0)
		{
			// The non-short-circuit | sends the up event even when the down event fails. The call
			// reports false if either send failed.
			if ( !super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) |
					!super.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL)) )
				return false;
			
			return true;
		}
		else
		{
			return super.deleteSurroundingText(leftLength, rightLength);
		}
	}

	private EngineGLJNIView mView = null;

	//
	// Keeps one placeholder character in the editable so the IME always has something to delete.
	//
	@Override
	public Editable getEditable()
	{
		Editable myEditable;
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			// Created on first use and reused afterwards, so every call returns the same editable.
			if ( this.myEditable == null )
			{
				this.myEditable = new EditableAccomodatingLatinIMETypeNullIssues(EditableAccomodatingLatinIMETypeNullIssues.ONE_UNPROCESSED_CHARACTER);
				Selection.setSelection( this.myEditable, 1 );
			}
			else
			{
				int myEditableLength = this.myEditable.length();
				
				// When the input method has deleted the character, it is refilled and the cursor
				// is put after it again, so the next backspace also has something to remove.
				if (myEditableLength == 0)
				{
					this.myEditable.append(EditableAccomodatingLatinIMETypeNullIssues.ONE_UNPROCESSED_CHARACTER);
					Selection.setSelection( this.myEditable, 1 );
				}
			}
			myEditable = this.myEditable;
		}
		else
		{
			myEditable = super.getEditable();
		}

		return myEditable;
	}

	/**
	 * Used only on API 14 and later.
	 */
	Editable myEditable = null;
}
