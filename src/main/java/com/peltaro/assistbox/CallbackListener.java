/*
 * Callback taking any number of untyped arguments; the activity passes none.
 */
package com.peltaro.assistbox;

public interface CallbackListener {

	void onResponse(Object... parameters);
}
