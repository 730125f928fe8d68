package com.belvavik.application;

import android.text.SpannableStringBuilder;

/**
 * Editable used by the input connection for keyboards that work with input type null.
 */
public class EditableAccomodatingLatinIMETypeNullIssues extends SpannableStringBuilder
{

	/**
	 * Copies the given text as the starting content; all later edits go through the replace
	 * override below.
	 */
	EditableAccomodatingLatinIMETypeNullIssues(CharSequence source) {
		super(source);
	}

	public static CharSequence ONE_UNPROCESSED_CHARACTER = "/";

	/**
	 * 1. Inserts with newEnd > newStart replace all current text with the given text
	 * 2. Deletions (end > start, nothing inserted) clear all text and leave a single
	 * ONE_UNPROCESSED_CHARACTER so the next deletion can still be seen
	 */
	@Override
	public SpannableStringBuilder replace(int start, int end, CharSequence tb, int tbstart, int tbend) {
		// Any insertion wipes the buffer first, so the buffer only ever holds the latest inserted
		// text.
		if( tbend > tbstart ) {
			super.replace(0, length(), "", 0, 0);
			return super.replace(0, 0, tb, tbstart, tbend);
		} else if (end > start) {
			super.replace(0, length(), "", 0, 0);
			return super.replace(0, 0, ONE_UNPROCESSED_CHARACTER, 0, 1);
		}
		else {
			// Zero-length, no-insert edits keep normal behaviour.
			return super.replace(start, end, tb, tbstart, tbend);
		}
	}
}
