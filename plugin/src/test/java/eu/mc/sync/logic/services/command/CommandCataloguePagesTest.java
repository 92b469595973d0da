package eu.mc.sync.logic.services.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The catalogue is cut into numbered pages (at least one) and fingerprinted by its usages. */
class CommandCataloguePagesTest {

    @Test
    void linesPagesAndFingerprint() {
        assertEquals(List.of("tp <targets>", "say <message>"),
                CommandCataloguePages.linesOf("commands=2\ncmd=tp <targets>\r\ncmd=say <message>"));
        assertEquals(List.of(), CommandCataloguePages.linesOf(""));

        assertEquals(1, CommandCataloguePages.pageCount(0));
        assertEquals(1, CommandCataloguePages.pageCount(CommandCataloguePages.PAGE_SIZE));
        assertEquals(3, CommandCataloguePages.pageCount(2 * CommandCataloguePages.PAGE_SIZE + 1));

        List<String> lines = new ArrayList<>();
        for (int i = 0; i < CommandCataloguePages.PAGE_SIZE + 5; i++) {
            lines.add("cmd" + i);
        }
        assertEquals(CommandCataloguePages.PAGE_SIZE, CommandCataloguePages.page(lines, 1).size());
        assertEquals(List.of("cmd" + CommandCataloguePages.PAGE_SIZE), CommandCataloguePages.page(lines, 2).subList(0, 1));
        assertEquals(5, CommandCataloguePages.page(lines, 2).size());
        assertEquals(List.of(), CommandCataloguePages.page(List.of(), 1));

        String fingerprint = CommandCataloguePages.fingerprint(lines);
        assertEquals(fingerprint, CommandCataloguePages.fingerprint(new ArrayList<>(lines)));
        assertNotEquals(fingerprint, CommandCataloguePages.fingerprint(lines.subList(1, lines.size())));
        assertNotEquals(CommandCataloguePages.fingerprint(List.of("a b")), CommandCataloguePages.fingerprint(List.of("a", "b")));
    }
}
