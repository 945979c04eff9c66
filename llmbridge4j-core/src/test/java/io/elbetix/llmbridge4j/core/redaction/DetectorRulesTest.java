package io.elbetix.llmbridge4j.core.redaction;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class DetectorRulesTest {

    /** Detector ids that match somewhere in {@code text}, with the matched substrings. */
    private static Map<String, List<String>> matches(String text) {
        RedactionContext ctx = new RedactionContext(RedactionSurface.MESSAGE, "/input/0/content/0/text", text, "user", null, null);
        return BuiltInRedactions.detectors().stream()
            .flatMap(d -> d.detect(ctx).spans().stream())
            .collect(Collectors.groupingBy(RedactionSpan::transformId,
                Collectors.mapping(s -> text.substring(s.startInclusive(), s.endExclusive()), Collectors.toList())));
    }

    @Test
    void lookalikesThatFailTheirChecksAreKept() {
        // A card number must pass Luhn, an SSN must use an issued area, a JWT header must decode.
        assertEquals(Map.of(), matches("order 4111 1111 1111 1112, ssn 666-12-3456, token eyJub3QganNvbg.e30.sig"));
    }

    @Test
    void eachKindIsFoundWhole() {
        String jwt = "eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiIxIn0.c2ln";
        String dsn = "postgres://admin:s3cret@db.internal:5432/app";
        Map<String, List<String>> found = matches("jwt " + jwt + " dsn " + dsn + " ssn 123-45-6789 call +1 415 555 0132");
        assertEquals(List.of(jwt), found.get("jwt"));
        assertEquals(List.of(dsn), found.get("connection-string"));
        assertEquals(List.of("123-45-6789"), found.get("ssn"));
        assertEquals(List.of("+1 415 555 0132"), found.get("phone"));
    }

    @Test
    void secretsInTheirLessCommonShapesAreFoundWhole() {
        // A JWE with direct key agreement has an empty encrypted-key segment.
        String jwe = "eyJhbGciOiJkaXIiLCJlbmMiOiJBMjU2R0NNIn0..aXZpdml2aXY.Y2lwaGVydGV4dA.dGFnMTIzNA";
        // The last pair is unterminated and its brace-quoted password holds a space.
        String odbc = "Server=db;User Id=sa;Password={s3cret pass}";
        // A PGP key cut off before its END line has a blank line before its body.
        String pgp = "-----BEGIN PGP PRIVATE KEY BLOCK-----\nVersion: 1\n\nlQOYBGXabcdEFGH\nZm9vYmFy";
        assertEquals(List.of(jwe), matches("token " + jwe + " here").get("jwt"));
        assertEquals(List.of(odbc), matches(odbc + " was used").get("connection-string"));
        assertEquals(List.of(pgp), matches(pgp).get("pem-private-key"));
    }
}
