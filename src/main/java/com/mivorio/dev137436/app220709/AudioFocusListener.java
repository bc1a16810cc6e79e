package com.mivorio.dev137436.app220709;

public interface AudioFocusListener {
	/**
	 * @param canDuck true when the loss is transient and the volume may be lowered instead.
	 */
	void onFocusLost(boolean canDuck);

	void onFocusGained();
}
