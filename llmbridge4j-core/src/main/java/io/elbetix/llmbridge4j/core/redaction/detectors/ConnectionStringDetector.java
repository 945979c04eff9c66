package io.elbetix.llmbridge4j.core.redaction.detectors;

import io.elbetix.llmbridge4j.core.redaction.RedactionClass;
import io.elbetix.llmbridge4j.core.redaction.RedactionContext;
import io.elbetix.llmbridge4j.core.redaction.RedactionPlan;
import io.elbetix.llmbridge4j.core.redaction.RedactionSpan;
import io.elbetix.llmbridge4j.core.redaction.RedactionTransform;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detects database / broker connection strings that embed a credential, in two shapes:
 * <ul>
 *   <li>URLs of a database scheme, optionally {@code jdbc:}-prefixed, with a password in the
 *       user info ({@code postgres://app:s3cret@db:5432/main}) or in a
 *       {@code password=} / {@code pwd=} parameter
 *       ({@code jdbc:sqlserver://db:1433;user=sa;password=s3cret});</li>
 *   <li>{@code key=value;} strings (ADO.NET, ODBC) that name a server and a non-empty
 *       {@code Password} / {@code Pwd}
 *       ({@code Server=db;Database=main;User Id=sa;Password=s3cret;}).</li>
 * </ul>
 * The whole connection string is one span. Strings without a credential are left alone.
 */
public final class ConnectionStringDetector implements RedactionTransform {

    private static final String ID = "connection-string";

    /**
     * A database scheme, optionally with a {@code +driver} suffix ({@code postgresql+psycopg2},
     * {@code mongodb+srv}) or JDBC sub-protocols ({@code jdbc:mysql:loadbalance}), up to the first
     * whitespace, quote or angle bracket. Trailing punctuation is trimmed afterwards.
     */
    private static final Pattern URL = Pattern.compile(
        "(?i)(?<![A-Za-z0-9+.-])(?:jdbc:)?"
            + "(?:postgres(?:ql)?|mysql|mariadb|mongodb|rediss?|amqps?|mssql|sqlserver|oracle|db2|cockroachdb"
            + "|clickhouse|couchbases?|cassandra|neo4j|bolt|snowflake|redshift)"
            + "(?:\\+[a-z0-9]+)?(?::[a-z0-9]+){0,3}://[^\\s'\"<>`]+");

    /**
     * Oracle thin JDBC with credentials before the host, e.g.
     * {@code jdbc:oracle:thin:scott/tiger@//db:1521/orcl}; the user/password pair is structural.
     */
    private static final Pattern ORACLE_THIN = Pattern.compile(
        "(?i)(?<![A-Za-z0-9+.-])jdbc:oracle:thin:[^\\s/@:'\"<>`]+/[^\\s@'\"<>`]+@[^\\s'\"<>`]+");

    /** A password in the user info: {@code //user:password@} (the user may be empty). */
    private static final Pattern USERINFO_PASSWORD = Pattern.compile("//[^/@\\s:;?#]*:[^@\\s/;?#]+@");

    /** A password parameter with a value, in a query ({@code ?&}) or JDBC ({@code ;}) position. */
    private static final Pattern PARAM_PASSWORD = Pattern.compile("(?i)[?&;](?:password|passwd|pwd)=[^&;\\s]");

    /**
     * Bound on the pairs after the first. It keeps the regex stack shallow on long
     * {@code a=b;} runs; real connection strings have a few dozen keys at most.
     */
    private static final int MAX_PAIRS = 40;

    private static final String VALUE = "(?:\\{[^}\\r\\n]*\\}|[^;\\r\\n\"]*)";

    private static final String KEY = "[A-Za-z][A-Za-z0-9_]*(?: [A-Za-z][A-Za-z0-9_]*){0,2}";

    /**
     * A well-known first key, then up to {@value #MAX_PAIRS} more {@code key=value;} pairs.
     * Values may be brace-quoted (ODBC) and never cross a line break or a double quote, so a
     * string embedded in JSON stays inside its JSON string.
     */
    private static final Pattern KEY_VALUE = Pattern.compile(
        "(?i)(?<![A-Za-z0-9_])"
            + "(?:Server|Data Source|Host|Address|Addr|Network Address|Driver|Provider|DSN|Database|Initial Catalog"
            + "|User ID|UID|User|Username)"
            + "\\s*=\\s*" + VALUE + "(?:;\\s*" + KEY + "\\s*=\\s*" + VALUE + "){1," + MAX_PAIRS + "};?");

    private static final Pattern KV_PASSWORD = Pattern.compile("(?i)(?:^|;)\\s*(?:password|pwd)\\s*=\\s*[^;\\s]");

    private static final Pattern KV_SERVER = Pattern.compile(
        "(?i)(?:^|;)\\s*(?:server|data source|host|address|addr|network address|dsn)\\s*=\\s*[^;\\s]");

    @Override
    public String id() {
        return ID;
    }

    @Override
    public RedactionClass redactionClass() {
        return RedactionClass.CONNECTION_STRING;
    }

    @Override
    public RedactionPlan detect(RedactionContext ctx) {
        String text = ctx.text();
        List<RedactionSpan> spans = new ArrayList<>();
        Matcher url = URL.matcher(text);
        while (url.find()) {
            int end = trimTrailing(text, url.start(), url.end());
            String candidate = text.substring(url.start(), end);
            if (USERINFO_PASSWORD.matcher(candidate).find() || PARAM_PASSWORD.matcher(candidate).find()) {
                spans.add(new RedactionSpan(url.start(), end, RedactionClass.CONNECTION_STRING, ID));
            }
        }
        Matcher oracle = ORACLE_THIN.matcher(text);
        while (oracle.find()) {
            int end = trimTrailing(text, oracle.start(), oracle.end());
            spans.add(new RedactionSpan(oracle.start(), end, RedactionClass.CONNECTION_STRING, ID));
        }
        Matcher kv = KEY_VALUE.matcher(text);
        while (kv.find()) {
            String candidate = kv.group();
            if (!KV_PASSWORD.matcher(candidate).find() || !KV_SERVER.matcher(candidate).find()) {
                continue;
            }
            int end = kv.end();
            // An unterminated last value runs to the end of the line; cut it at its first
            // whitespace outside braces so trailing prose stays.
            if (!candidate.endsWith(";")) {
                int lastEquals = candidate.lastIndexOf('=');
                int valueStart = lastEquals + 1;
                while (valueStart < candidate.length() && Character.isWhitespace(candidate.charAt(valueStart))) {
                    valueStart++;
                }
                int cut = valueStart;
                if (cut < candidate.length() && candidate.charAt(cut) == '{') {
                    int close = candidate.indexOf('}', cut);
                    if (close >= 0) {
                        cut = close + 1;
                    }
                }
                while (cut < candidate.length() && !Character.isWhitespace(candidate.charAt(cut))) {
                    cut++;
                }
                end = kv.start() + cut;
            }
            if (!overlapsAny(spans, kv.start(), end)) {
                spans.add(new RedactionSpan(kv.start(), end, RedactionClass.CONNECTION_STRING, ID));
            }
        }
        return spans.isEmpty() ? RedactionPlan.empty() : new RedactionPlan(spans);
    }

    /**
     * Drops sentence punctuation and a JSON escape backslash glued to the end of a URL, e.g.
     * {@code "...@db/main)."} ends at {@code main}.
     */
    private static int trimTrailing(String text, int start, int end) {
        int e = end;
        while (e > start && ".,;:!?)]}\\".indexOf(text.charAt(e - 1)) >= 0) {
            e--;
        }
        return e;
    }

    /** A key=value run inside a URL already reported (e.g. a JDBC {@code ;user=...}) is not reported twice. */
    private static boolean overlapsAny(List<RedactionSpan> spans, int start, int end) {
        for (RedactionSpan span : spans) {
            if (start < span.endExclusive() && span.startInclusive() < end) {
                return true;
            }
        }
        return false;
    }
}
