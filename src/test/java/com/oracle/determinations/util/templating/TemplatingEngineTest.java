package com.oracle.determinations.util.templating;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TemplatingEngineTest {

    public static final class Item {
        private final String name;
        private final int qty;

        public Item(String name, int qty) {
            this.name = name;
            this.qty = qty;
        }

        public String getName() { return name; }
        public Integer getQty() { return qty; }
    }

    private static final String PAGE =
            "#macro( row $label $value )\n"
            + "<tr><td>$label</td><td>$value</td></tr>\n"
            + "#end\n"
            + "## a comment line\n"
            + "<h1>${title}!</h1>\n"
            + "#set( $total = 0 )\n"
            + "#foreach( $item in $items )\n"
            + "  #set( $total = $total + $item.getQty() )\n"
            + "  #if( $item.getQty() > 2 )\n"
            + "<b>$velocityCount: $item.getName() x$item.getQty()</b>\n"
            + "  #elseif( $item.qty == 2 and $item.name != 'fig' )\n"
            + "<i>$item.name</i>\n"
            + "  #else\n"
            + "<s>$item.name</s>\n"
            + "  #end\n"
            + "#end\n"
            + "#row( \"Owner\" $owner )\n"
            + "#parse( \"footer.vm\" )\n"
            + "Price: \\$5, $map.get(\"k\"), $!missing.#* block *#\n"
            + "Total: $total\n";

    @Test
    void mergesDirectivesReferencesMacrosAndParsedTemplates(@TempDir Path dir) throws IOException {
        Files.write(dir.resolve("page.vm"), PAGE.getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("footer.vm"), "-- $owner --\n".getBytes(StandardCharsets.UTF_8));

        TemplateContext ctx = new TemplateContext();
        ctx.put("title", "Shop");
        ctx.put("$owner", "Ann");
        ctx.put("items", Arrays.asList(new Item("apple", 3), new Item("pear", 2), new Item("fig", 1)));
        Map<String, String> map = new HashMap<String, String>();
        map.put("k", "v");
        ctx.put("map", map);

        TemplatingEngine engine = new TemplatingEngine(dir.toString(), true, false);
        assertEquals("<h1>Shop!</h1>\n"
                + "<b>1: apple x3</b>\n"
                + "<i>pear</i>\n"
                + "<s>fig</s>\n"
                + "<tr><td>Owner</td><td>Ann</td></tr>\n"
                // a macro call keeps its line break, as in Velocity
                + "\n"
                + "-- Ann --\n"
                + "Price: $5, v, .\n"
                + "Total: 6\n", engine.merge("page.vm", ctx));
        // the loop variable is restored after the loop, and the macro's parameters after the call
        assertEquals(null, ctx.get("item"));
        assertEquals(null, ctx.get("label"));
    }

    @Test
    void unbalancedBlocksDoNotParse() {
        assertThrows(TemplateInvalidException.class, () -> TemplateReader.readString("#if( $a )x"));
        assertThrows(TemplateInvalidException.class, () -> TemplateReader.readString("x#end"));
        assertThrows(TemplateInvalidException.class, () -> TemplateReader.readString("#else"));
        assertThrows(TemplateInvalidException.class, () -> TemplateReader.readString("#foreach( $a $b )#end"));
    }

    @Test
    void missingTemplateFailsToMerge(@TempDir Path dir) {
        assertThrows(TemplateInvalidException.class,
                () -> new TemplatingEngine(dir.toString(), true, false).merge("none.vm", new TemplateContext()));
    }

    @Test
    void decimalsParenthesisedConditionsAndUnknownNamesMerge() throws IOException {
        TemplateOperation[] ops = TemplateReader.readString("#set( $x = 1.5 + 2.0 )$x"
                + " #if( ($x > 3) && ($x < 4) )in#else out#end"
                + " #set( $s = \"a${none}b\" )$s#parse( $none )");
        java.io.StringWriter out = new java.io.StringWriter();
        TemplateWriter.write(new Template("t", ops), new TemplateContext(), out);
        assertEquals("3.5 in ab", out.toString());
    }

    @Test
    void literalsThatLookLikeMarkupStayText() {
        TemplateOperation[] ops = TemplateReader.readString("$5 #fff $ #1 $.x");
        java.io.StringWriter out = new java.io.StringWriter();
        try {
            TemplateWriter.write(new Template("t", ops), new TemplateContext(), out);
        } catch (IOException ex) {
            throw new AssertionError(ex);
        }
        assertEquals("$5 #fff $ #1 $.x", out.toString());
    }
}
