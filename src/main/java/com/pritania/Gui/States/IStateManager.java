/*
 * Declares a single operation through which an implementing manager receives an IState.
 */
package com.pritania.Gui.States;

public interface IStateManager {
	public void setState(IState inState);
}
