/*
 * Checks the encoding tool form `mc_coder`. `encode` sets the encrypter type and source text, then
 * clicks the toolbar's encode item and returns the page state. The test encodes with two
 * encrypters and checks each result decodes back to its source. It then resets the form and
 * expects cleared values and an editable result field.
 */
package kd.bos.mc.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;

import kd.bos.encrypt.Encrypters;
import kd.bos.mc.TestHost;

import org.junit.jupiter.api.Test;

/**
 * 加密工具按所选加密器加密明文，重置清空
 */
class CoderFormTest {

    /**
     * Type is set before source so the encode click always uses the encrypter chosen for this
     * call, even when the page is reused between calls.
     */
    private static JSONObject encode(String pageId, String type, String source) throws Exception {
        TestHost.event(pageId, "type", "setValue", "key", "type", "value", type);
        TestHost.event(pageId, "type", "setValue", "key", "source", "value", source);
        return TestHost.event(pageId, "type", "itemClick", "key", "toolbarap", "item", "encode");
    }

    @Test
    void textIsEncodedWithTheChosenEncrypterAndReset() throws Exception {
        String pageId = TestHost.post(TestHost.ADMIN, "/form/open", Collections.singletonMap("formId", "mc_coder"))
                .getJSONObject("state").getString("pageId");
        JSONObject state = encode(pageId, "defaultEncrypter", "Secret@1");
        String sealed = state.getJSONObject("values").getString("password");
        // The result must differ from the plain text yet decode to it. After encoding, the result
        // field is disabled.
        assertNotEquals("Secret@1", sealed);
        assertEquals("Secret@1", Encrypters.decode(sealed));
        assertEquals(false, state.getJSONObject("enabled").getBoolean("password"));

        String dabc = encode(pageId, "dabcEncrypter", "Secret@2").getJSONObject("values").getString("password");
        assertEquals("Secret@2", Encrypters.decode(dabc));
        // The two encrypters must give outputs whose first five characters differ. Each output
        // must be at least five characters long, or `substring` throws.
        assertNotEquals(sealed.substring(0, 5), dabc.substring(0, 5));

        // Reset must leave both source and result as empty strings rather than null and make the
        // result field editable again.
        state = TestHost.event(pageId, "type", "itemClick", "key", "toolbarap", "item", "reset");
        assertEquals("", state.getJSONObject("values").getString("password"));
        assertEquals("", state.getJSONObject("values").getString("source"));
        assertEquals(true, state.getJSONObject("enabled").getBoolean("password"));
    }
}
