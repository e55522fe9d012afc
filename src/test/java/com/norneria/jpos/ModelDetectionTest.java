/*
 * Opens the control on each model's identify reply and checks what the service derives from it:
 * display size, character set list and glyph range through the control, and model name, double
 * size support and cell size through the service's LineDispCap.
 */
package com.norneria.jpos;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class ModelDetectionTest extends DisplayTestSupport {

    /**
     * Columns are the identify reply, device rows, model name, double size support, character cell
     * as width x height, and the expected CharacterSetList.
     */
    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
        "D,2,IEE,36146,-01; 2; P305; false; 5x7; 998,101,102,103,104,105,106,107,108,109,110,111,112,113,114,115,116,117,118,119,120",
        "D,2,IEE,35980,-01; 4; P324; false; 5x7; 998,101,102,103,104,105,106,107",
        "D,2,IEE,35970,-01; 4; P330; false; 5x7; 998,101,102,103,104,105,106,107",
        "D,2,IEE,35311,-01; 4; P522; false; 5x7; 101,102,103,104",
        "D,2,IEE,35313,-01; 4; P530; false; 5x7; 101,102,103,104",
        "D,2,IEE,36378,-01; 2; PC322; false; 5x7; 101,102,103,104,105,106,107",
        "D,2,IEE,36380,-01; 4; PC505; false; 5x7; 101,102,103,104,105,106,107,108,109,110,111,112,113,114,115,116,117,118,119,120",
        "D,2,IEE,36365,-02; 4; PM300; false; 5x7; 101,102,103,104,105,106,107",
        "D,2,IEE,35964,-01; 4; SLB324; true; 5x8; 101,102,103,104,105,106,107,122",
        "D,2,IEE,35964,-03; 4; SLB325; false; 5x8; 101,102,103,104,105,106,107,122",
    })
    void modelFromTheIdentifyReply(String id, int rows, String model, boolean doubleSize, String cell,
            String sets)
            throws Exception {
        open(id, rows);
        assertEquals(rows, lineDisplay.getDeviceRows());
        assertEquals(20, lineDisplay.getDeviceColumns());
        assertEquals(sets, lineDisplay.getCharacterSetList());
        assertEquals("F8-FF", lineDisplay.getCustomGlyphList());
        // A service made from the same entry gives access to LineDispCap; its cell reads as
        // characterWidth x characterHeight, for example 5x8 for the SLB models.
        LineDisplayService service = (LineDisplayService) new IEEJposServiceInstanceFactory().createInstance(NAME, entry());
        LineDispCap cap = service.getLineDispCap();
        assertEquals(model, cap.deviceDesc());
        assertEquals(doubleSize, cap.getCapDoubleSize());
        assertEquals(cell, cap.characterWidth() + "x" + cap.characterHeight());
    }
}
