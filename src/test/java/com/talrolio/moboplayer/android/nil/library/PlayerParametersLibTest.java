/*
 * Checks that PlayerParametersLib is one shared instance that joins key:value pairs with commas,
 * keeps the last value per key and becomes empty on reset.
 */
package com.talrolio.moboplayer.android.nil.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class PlayerParametersLibTest {

	@Test
	public void joinsPairsKeepsLastValueAndEmptiesOnReset() {
		PlayerParametersLib lib = PlayerParametersLib.getInstance();
		assertSame(lib, PlayerParametersLib.getInstance());
		// Reset comes first because the instance is shared, so values set elsewhere in the same
		// run would otherwise remain.
		lib.reset();
		lib.set(PlayerParametersLib.audioIndex, 1);
		lib.set(PlayerParametersLib.isLive, 0);
		lib.set(PlayerParametersLib.isLive, 1);
		assertEquals(new HashSet<String>(Arrays.asList("audioIndex:1", "isLive:1")),
				new HashSet<String>(Arrays.asList(lib.getParameters().split(","))));
		lib.reset();
		assertEquals("", lib.getParameters());
	}
}
