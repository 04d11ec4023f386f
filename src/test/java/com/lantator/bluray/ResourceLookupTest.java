/*
 * Checks how the default asset manager resolves resource ids and percent-delimited string keys
 * against the table loaded from /index/resources.xml. Each test gets a new default manager in
 * start and has it destroyed in stop, and am holds the instance that start created.
 */
package com.lantator.bluray;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lantator.bluray.actions.DefaultCommandHandler;

/**
 * Resources are looked up by language and profile with the fallbacks of getResource.
 */
public class ResourceLookupTest {

	private AssetManager am;

	@Before
	public void start() {
		AssetManager.initDefault("/index/resources.xml", null);
		am = AssetManager.getDefault();
	}

	@After
	public void stop() {
		AssetManager.destroyDefault();
	}

	@Test
	public void lookupFallsBackFromLanguageAndProfile() {
		// German with the high profile has its own variant, so it is returned as listed.
		assertEquals("/images/logo-de-high.png", am.getResource("logo", "de", "high"));
		// vlow falls back to low
		assertEquals("/images/logo-low.png", am.getResource("logo", "de", "vlow"));
		// English has no high logo of its own here, so the lookup falls back to the variant
		// without a language.
		assertEquals("/images/logo-high.png", am.getResource("logo", "en", "high"));
		assertEquals("Hallo", am.getResource("greeting", "de", "high"));
		// A null profile is accepted and still finds the English text.
		assertEquals("Hello & welcome", am.getResource("greeting", "en", null));
		// an id that is not listed is a path
		assertEquals("/images/none.png", am.getResource("/images/none.png", "de", "high"));
		// lang:prof:id names language and profile itself
		assertEquals("/images/logo-de-high.png", am.getResource("de:high:logo"));
	}

	@Test
	public void stringsComeFromTheTableOfTheLanguage() {
		// Without setLanguage the default table answers; a key it lacks comes from the spf table,
		// and a key in no table is returned unchanged, percent signs included.
		assertEquals("Hello world", am.getString("%title%"));
		assertEquals("from the spf table", am.getString("%only_in_spf%"));
		assertEquals("%no_such_key%", am.getString("%no_such_key%"));
		// Switching the language changes which table getString reads from.
		am.setLanguage("de");
		assertEquals("Grüße", am.getString("%title%"));
	}

	@Test
	public void profileRegisterSwitchesVariants() {
		// The handler's VM passes $profile and $language on to the asset manager, so setting them
		// changes what getResource with only an id returns.
		DefaultCommandHandler handler = new DefaultCommandHandler(VideoPlayer.getInstance());
		handler.getVM().setVar("$profile", "low");
		assertEquals("/images/logo-low.png", am.getResource("logo"));
		handler.getVM().setVar("$language", "de");
		handler.getVM().setVar("$profile", "high");
		assertEquals("/images/logo-de-high.png", am.getResource("logo"));
		// Reading $profile back gives the value set last.
		assertEquals("high", handler.getVM().getValue("$profile"));
	}
}
