/*
 * Checks that the launched activity's three channels, decoder, platform and transcoder, each reach
 * their handler. It does this by sending calls with a missing argument, which each handler rejects
 * with bad_args.
 */
package com.ixlaren.memo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    // Each registered channel answers its own method (here bad_args for missing arguments) and
    // not implemented for any other.
    @Test
    public void launchedActivityAnswersOnItsThreeChannels() throws Exception {
        Host host = new Host();
        // Output is missing here, input in the next call, and name in the save call.
        assertEquals("error bad_args: input/output paths required",
                host.call("decoder", "decodeToF32", Map.of("input", "/x")).toString());
        assertEquals("error bad_args: input/output paths required",
                host.call("transcoder", "transcodeToAac", Map.of("output", "/x")).toString());
        assertEquals("error bad_args: source/name required",
                host.call("platform", "saveDocument", Map.of("source", "/x")).toString());
        for (String channel : new String[] {"decoder", "platform", "transcoder"}) {
            // transcodeToMp3 is a method that none of the three handles.
            assertTrue(host.call(channel, "transcodeToMp3", Map.of()).notImplemented);
        }
    }
}
