package jp.elbeza.sensil.ui.event;

import android.view.View;

/**
 * Posted when text input is confirmed, so the activity can hide the keyboard for this view.
 */
public class InputTextEvent {
	public final View view;

	public InputTextEvent(View view) {
		this.view = view;
	}
}
