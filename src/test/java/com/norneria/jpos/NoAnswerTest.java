package com.norneria.jpos;

import org.junit.jupiter.api.Test;
import standin.DisplayStandIn;

class NoAnswerTest extends DisplayTestSupport {

    @Test
    void openFailsWhenTheDisplayDoesNotAnswer() throws Exception {
        assertError(111, () -> {
            display = new DisplayStandIn(LINK, DisplayStandIn.P324, 4, 20, false);
            display.setAnswering(false);
            display.start();
            System.setProperty(javax.comm.CommPortIdentifier.PORTS_PROPERTY, LINK);
            entry().modifyPropertyValue("Port", LINK);
            lineDisplay.open(NAME);
        });
    }
}
