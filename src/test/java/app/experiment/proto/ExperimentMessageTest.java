/*
 * Checks that an ExperimentMessage's experiment id survives serializing to bytes and parsing back.
 */
package app.experiment.proto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ExperimentMessageTest {

    @Test
    public void roundTripsItsExperimentId() throws Exception {
        byte[] bytes = ExperimentMessage.newBuilder().setExperimentId("exp-42").build().toByteArray();

        assertEquals("exp-42", ExperimentMessage.parseFrom(bytes).getExperimentId());
    }
}
