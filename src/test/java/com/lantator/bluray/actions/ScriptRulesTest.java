package com.lantator.bluray.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;

import org.bluray.system.RegisterAccess;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lantator.bluray.AssetManager;
import com.lantator.bluray.VideoPlayer;
import com.lantator.bluray.gui.SComponent;
import com.lantator.util.xml.SimpleParser;

/**
 * The rules the script engine rests on: term evaluation, block chaining and the routing of
 * variables and registers.
 */
public class ScriptRulesTest {

	/**
	 * JUnit makes a new instance for each test, so each test has its own handler and machine.
	 */
	private DefaultCommandHandler handler = new DefaultCommandHandler(VideoPlayer.getInstance());
	private VirtualMachine vm = handler.getVM();

	@Before
	public void start() {
		// register reads ask the asset manager for $language and $profile first
		AssetManager.initDefault(null);
	}

	@After
	public void stop() {
		AssetManager.destroyDefault();
	}

	/**
	 * Parses the script into an action and runs it on a new component without parameters.
	 */
	private void run(String xml) throws Exception {
		Action.ActionLoader loader = new Action.ActionLoader(false, false);
		new SimpleParser(new StringReader(xml)).parse(loader);
		loader.getAction().run(handler, new SComponent(), new String[0], true);
	}

	private boolean holds(String term) throws Exception {
		// Reset first, so a false term leaves "false" and not the value of an earlier call.
		vm.setVar("$result", "false");
		run("<action id='t'><if>" + term + "<command type='setVar' arg0='$result' arg1='true'/></if></action>");
		return vm.getValueBoolean("$result");
	}

	@Test
	public void termsCompareNumbersStringsAndFlags() throws Exception {
		vm.setVar("$a", "007");
		vm.setVar("$flag", "true");
		// 007 and 7 are equal as numbers.
		assertTrue(holds("<equals arg0='$a' arg1='7'/>"));
		assertTrue(holds("<notequals arg0='$a' arg1='7x'/>"));
		assertTrue(holds("<equals arg0='$unset' arg1=''/>"));
		// Not character order: there abc would come after 1.
		assertTrue(holds("<lessthan arg0='abc' arg1='1'/>"));
		// 007 equals 7, so greaterorequal holds and greaterthan does not.
		assertTrue(holds("<greaterorequal arg0='$a' arg1='7'/>"));
		assertFalse(holds("<greaterthan arg0='$a' arg1='7'/>"));
		// Negative numbers are compared as numbers too.
		assertTrue(holds("<lessorequal arg0='-3' arg1='$a'/>"));
		// The and term joins its flag attribute with its child term.
		assertTrue(holds("<and arg0='$flag'><equals arg0='1' arg1='1'/></and>"));
		assertFalse(holds("<not arg0='$flag'/>"));
		assertTrue(holds("<or><equals arg0='1' arg1='2'/><not><equals arg0='1' arg1='2'/></not></or>"));
	}

	@Test
	public void blocksChainUntilOneRuns() throws Exception {
		vm.setVar("$n", "2");
		run("<action id='t'>"
				+ "<if><equals arg0='$n' arg1='1'/><command type='stringAppend' arg0='$log' arg1='a'/></if>"
				+ "<elseif><equals arg0='$n' arg1='2'/><command type='stringAppend' arg0='$log' arg1='b'/></elseif>"
				+ "<elseif><equals arg0='$n' arg1='2'/><command type='stringAppend' arg0='$log' arg1='c'/></elseif>"
				+ "<else><command type='stringAppend' arg0='$log' arg1='d'/></else>"
				// a new if starts a new chain
				+ "<if><equals arg0='$n' arg1='3'/><command type='stringAppend' arg0='$log' arg1='e'/></if>"
				+ "<else><command type='stringAppend' arg0='$log' arg1='f'/></else>"
				// a command between the blocks ends the chain, so the else is skipped
				+ "<if><equals arg0='$n' arg1='3'/></if>"
				+ "<command type='stringAppend' arg0='$log' arg1='g'/>"
				+ "<else><command type='stringAppend' arg0='$log' arg1='h'/></else>"
				+ "</action>");
		// b runs and the second matching elseif is skipped; f runs as the else of the second
		// chain; g runs and h is skipped.
		assertEquals("bfg", vm.getValue("$log"));
	}

	@Test
	public void variablesAndRegistersAreRouted() throws Exception {
		// only $ names are variables; other text is a literal
		vm.setVar("count", "5");
		assertEquals("count", vm.getValue("count"));
		// An unset variable reads as null, though a term compares it equal to the empty string.
		assertNull(vm.getValue("$never"));

		run("<action id='t'><command type='setVar' arg0='$gpr7' arg1='42'/>"
				+ "<command type='incVar' arg0='$gpr7'/></action>");
		// $gpr7 is general purpose register 7; incVar raises it from 42 to 43.
		assertEquals(43, RegisterAccess.getInstance().getGPR(7));
		assertEquals("43", vm.getValue("$gpr7"));

		RegisterAccess.getInstance().setPSR(4, 3);
		assertEquals("3", vm.getValue("$psr4"));
		// a PSR cannot be written from a script
		vm.setVar("$psr4", "9");
		assertEquals(3, RegisterAccess.getInstance().getPSR(4));
		// "$gprX" is no register but a variable of that name
		vm.setVar("$gprX", "v");
		assertEquals("v", vm.getValue("$gprX"));
	}
}
