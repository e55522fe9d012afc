/*
 * Checks that the factory hands out the same LineDisplayService instance for two entries with
 * different logical names naming that class, and that an entry without a serviceClass property is
 * refused with JPOS_E_NOSERVICE.
 */
package com.norneria.jpos;

import static org.junit.jupiter.api.Assertions.assertSame;

import jpos.JposConst;
import jpos.config.simple.SimpleEntry;
import org.junit.jupiter.api.Test;

class FactoryTest {

    @Test
    void oneServicePerServiceClass() throws Exception {
        IEEJposServiceInstanceFactory factory = new IEEJposServiceInstanceFactory();
        SimpleEntry first = new SimpleEntry("First", null);
        first.addProperty("serviceClass", LineDisplayService.class.getName());
        SimpleEntry second = new SimpleEntry("Second", null);
        second.addProperty("serviceClass", LineDisplayService.class.getName());
        assertSame(factory.createInstance("First", first), factory.createInstance("Second", second));
        DisplayTestSupport.assertError(JposConst.JPOS_E_NOSERVICE,
                () -> factory.createInstance("None", new SimpleEntry("None", null)));
    }
}
