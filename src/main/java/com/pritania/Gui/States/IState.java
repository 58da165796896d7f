/*
 * Contract for a wizard step: enter and leave show or hide its panel, and getStateId names the
 * step.
 */
package com.pritania.Gui.States;

import javax.swing.JPanel;

public interface IState {
	enum eState {
		SELF_UPDATE_AGREE(0),
		WELCOME(1),
		INFORMATION(2),
		VERIFY(3),
		INSTALL(4),
		FINISH(5),
		/**
		 * Reuses value 0, so value alone can't tell this apart from SELF_UPDATE_AGREE.
		 */
		SELF_UPDATE_CHECK(SELF_UPDATE_AGREE.value),
		SELF_UDERCONSTRUCTION(WELCOME.value);
		
		eState(int val) {
			value = val;
		}
		public final int value;
	}
	
	public void enter();
	public void leave();
	public JPanel getPanel();
	public eState getStateId();
}
