/*
 * Checks how OCRComponent's masking flags combine. Each mosaic call adds or removes its field name
 * in the comma-joined getHideSensitive string, and masking the number and then the name gives
 * id_number,id_name. confirmAble is false once the name is masked and true again once neither
 * field is masked.
 */
package com.lorritor.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OCRComponentTest {

    @Test
    public void sensitiveFlagsAddUpAndTheNameMustShowForTheConfirmPage() {
        OCRComponent component = new OCRComponent();
        // A fresh component masks nothing and allows the confirm page.
        assertTrue(component.confirmAble());

        component.mosaicIdNumber(true);
        assertEquals("id_number", component.getHideSensitive());
        assertTrue(component.confirmAble());

        component.mosaicIdName(true);
        assertEquals("id_number,id_name", component.getHideSensitive());
        // Masking the name is what turns confirmAble off; masking the number alone left it on.
        assertFalse(component.confirmAble());

        component.mosaicIdNumber(false);
        assertEquals("id_name", component.getHideSensitive());
        component.mosaicIdName(false);
        assertEquals("", component.getHideSensitive());
        assertTrue(component.confirmAble());
    }
}
