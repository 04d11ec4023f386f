package com.lantator.bluray.actions;

import com.lantator.bluray.Kaleidoscopelet;
import com.lantator.bluray.gui.SComponent;

/**
 * A custom command for the tests: stores its arguments, the calling component and the xlet in
 * $custom.
 */
public class JoinArgsCommand implements CustomCommand {

	/**
	 * Each parameter is followed by a comma, then come the component id and the xlet class, e.g.
	 * params a, b on component c give "a,b,c," and the class name; no params give just id and
	 * class.
	 */
	public void run(Kaleidoscopelet kaleidoscopelet, VirtualMachine vm, SComponent component, String[] params) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < params.length; i++) {
			sb.append(params[i]).append(',');
		}
		sb.append(component.getId()).append(',').append(kaleidoscopelet.getClass().getName());
		vm.setVar("$custom", sb.toString());
	}
}
