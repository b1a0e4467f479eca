package common.app.library;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilTest {

    /** Tags go, each "&#x..;" becomes its char, and the text around keeps its semicolons and case. */
    @Test
    public void tagRemoverConvertsOnlyHexEntities() {
        assertEquals("Tea; CakeA&b;", StringUtil.htmlTagRemover("<b>Tea; Cake</b>&#x41;&#x26;b;"));
    }
}
