/*
 * Checks the interpreter by sending expressions through run and comparing the printed text,
 * covering reader errors, quote, if, def, dynamic binding, pattern matching, string helpers, and
 * saving and loading files. Calls within one test share the interpreter, so values set with def
 * stay visible to later calls in that test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The rules of the interpreter behind every channel window.
 */
public class LispInterpreterTest {
    /**
     * JUnit makes a new instance for each test method, so definitions never carry over from one
     * test to another.
     */
    LispInterpreter lisp = new LispInterpreter();

    String run(String expression) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        lisp.process(new PrintStream(out, true), expression);
        // trim removes the trailing newline that disp prints, so expected strings can omit it.
        return out.toString().trim();
    }

    @Test
    public void readClosesOpenListsAndRejectsStrayParentheses() {
        assertEquals("VAL: Syntax error!", run(")"));
        assertEquals("VAL: Syntax error!", run("(disp ')"));
        assertEquals("a b", run("(disp '(a   b"));
        // Numbers print as doubles, so -3 shows as -3.0, while a lone quoted '-' stays a symbol.
        assertEquals("-3.0 - x", run("(disp (list -3 '- 'x))"));
    }

    @Test
    public void quoteIfAndDef() {
        assertEquals("(a b) c", run("(disp '((a b) c))"));
        // The symbol false counts as false in if, but nil counts as true.
        assertEquals("no", run("(disp (if 'false 'yes 'no))"));
        assertEquals("yes", run("(disp (if nil 'yes 'no))"));
        assertEquals("nil", run("(disp (if 'false 'yes))"));
        run("(def 'n 3)");
        assertEquals("7.0", run("(disp (+ n 4))"));
    }

    @Test
    public void lambdaBindsDynamically() {
        run("(def 'show '(lambda () (disp x)))");
        // show reads the x bound by the calling lambda; once that call returns, x evaluates back
        // to its own name.
        assertEquals("dynamic", run("((lambda (x) (show)) 'dynamic)"));
        assertEquals("x", run("(disp x)"));
        assertEquals("show", run("(disp (defs))"));
    }

    @Test(timeout = 10000)
    public void matchBindsStarAndPlusVariables() {
        assertEquals("true", run("(disp (match '(a b c) '(a *x)))"));
        assertEquals("b c", run("(disp *x)"));
        assertEquals("true", run("(disp (match '(a (b c) d) '(a +y d)))"));
        assertEquals("b c", run("(disp +y)"));
        // A star variable does not match zero remaining elements here.
        assertEquals("false", run("(disp (match '(a) '(a *x)))"));
        String cases = "'(((bye *n) gone) ((hi *n) welcome))";
        assertEquals("(hi *n) welcome", run("(disp (findMatch '(hi bob) " + cases + "))"));
        assertEquals("bob", run("(disp *n)"));
        assertEquals("false", run("(disp (findMatch '(yo) " + cases + "))"));
        assertEquals("false", run("(disp (match 'a '(*x)))"));
        assertEquals("false", run("(disp (findMatch '(a) 'b))"));
    }

    @Test(timeout = 10000)
    public void tokenizeAndMakeString() {
        // Each character of the second symbol is a separator, and empty pieces are dropped.
        assertEquals("bob host example com", run("(disp (tokenize '~bob@host.example.com '~.@))"));
        assertEquals("false", run("(disp (tokenize 5 '.))"));
        assertEquals("abcd1.0", run("(disp (makeString '(ab cd (x) 1)))"));
        assertEquals("nil", run("(disp (tokenize '... '.))"));
        assertEquals("nil", run("(disp (makeString 'ab))"));
        assertEquals("nil", run("(disp (makeChar 32))"));
    }

    @Test
    public void saveAndLoadStayInsideL() {
        new File("l").mkdirs();
        run("(def 'keep '(1 two \u65e5\u672c))");
        assertEquals("true", run("(disp (save 'roundtrip))"));
        // A fresh interpreter proves that keep comes back from the file and not from memory,
        // including its non-ASCII symbol.
        lisp = new LispInterpreter();
        assertEquals("true", run("(disp (load 'roundtrip))"));
        assertEquals("1.0 two \u65e5\u672c", run("(disp keep)"));

        // Names that climb out of the l directory are refused, and nothing is written beside it.
        assertEquals("false", run("(disp (save '../escape))"));
        assertFalse(new File("escape.l").exists());
        assertEquals("false", run("(disp (load '../pom))"));
    }
}
