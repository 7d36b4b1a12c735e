import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.Stack;
import java.util.StringTokenizer;

/**
 * Interprets one Lisp expression per process call. Symbols are unique cells found through intern,
 * and each symbol's current value is the top of its own value stack. That makes scoping dynamic: a
 * called function sees its caller's parameter bindings.
 */
public class LispInterpreter {
    // //////////////////
    // Data Types
    // //////////////////
    class LispCell {
		// Fields
		LispCell car;		// pointer to another cell
		LispCell cdr;		// pointer to another cell
		boolean isAtom = false;
		boolean isNumber = false;
		boolean err = false;	// for system errors pass them along
		String text;
		double nval;
		Stack valueStack;	// each symbol/atom contains its own value stack
		
		// Used only while toLispString builds its text
		StringBuffer outBuffer;
		
		Object userObject;	// any Java object can be tied to the LispCell
	
		// Constructors
	
		// List Cell Constructor
		LispCell(LispCell a, LispCell b) {
		    this.isAtom = false;
		    this.isNumber = false;
		    this.car = a;
		    this.cdr = b;
	
		    // When you encounter these assume dummy values
		    this.text = new String(""); // must be a copy
		    this.nval = 0;
		    this.valueStack = null;
		}
	
		// Atoms
		LispCell(String name) {
		    this.isAtom = true;
		    this.isNumber = false;
		    this.text = new String(name);
		    this.nval = 0;
		    // An atom's car and cdr point to itself. So car or cdr of an atom, or of the empty
		    // atom, yields the same atom, and list walks stop once they reach it.
		    this.car = this;
		    this.cdr = this;
	
		    this.valueStack = new Stack();
		    // The atom itself stays at the bottom of its stack, so an unbound symbol evaluates to
		    // itself.
		    this.valueStack.push(this);	// bindings get pushed onto the
		    				// stack, symbols initially evaluate to themselves
		}
	
		// Number Atoms
		LispCell(double x) {
		    this.isAtom = true;
		    this.isNumber = true;
		    this.nval = x;
		    this.text = new Double(x).toString();
		    this.car = this;
		    this.cdr = this;
	
		    this.valueStack = new Stack();
		    this.valueStack.push(this);	// bindings get pushed onto the
					// stack
		}
	
		// Shortcut functions
		LispCell two() {
		    // On a list too short for this, the self-links return the empty atom instead of
		    // failing.
		    return cdr.car;
		}
	
		LispCell three() {
		    return cdr.cdr.car;
		}
	
		LispCell fourth() {
		    return cdr.cdr.cdr.car;
		}
	
		/**
		 * A ")" atom anywhere in the tree marks the whole expression as bad.
		 */
		boolean bad() {	// check expression for syntax errors
		    // such as dangling right parentheses
		    if (isAtom)
			return text.equals(")"); // dangling ")"
		    else if (car.bad() || cdr.bad()) {
			return true;
		    }
		    return false;
		}
	
		/**
		 * Returns null unless the text starts with 'd' or 'D'. An empty text or a parse exception
		 * also gives null.
		 */
		Date toDate() {
		    Date d = null;
		    
		    try {
		    	if (Character.toLowerCase(text.charAt(0)) != 'd')
		    	    return d;
		    	    
		    	d = FormatUtil.parseYyMmDd(text.substring(1));
		    }
		    catch (Exception x) {}
		    
		    return d;
		}
	
		String toLispString() { // show whats in the cell
		    // One buffer per cell is used for each call, then released.
		    outBuffer = new StringBuffer();
		    writeExpr(this);
		    String buffer = outBuffer.toString();
		    outBuffer = null;
		    
		    return buffer;
		}

		private void writeExpr(LispCell x) { // recursively
		    // The empty atom has empty text, so it takes the list branch and prints as "()".
		    if (x.isAtom && !x.text.equals(""))
			outBuffer.append(x.text);	// an atom
		    else {
			boolean quoted = false;
	
			// A list headed by the quote symbol prints without parentheses, e.g. (' a) prints as
			// "' a", which reads back as the same form.
			if (x.car.text.equals("'"))
			    quoted = true;
			else
			    outBuffer.append('(');
	
			while (!x.isAtom) {
			    writeExpr(x.car);
			    x = x.cdr;
	
			    if (!x.isAtom)
				outBuffer.append(' ');
			}
	
			if (!quoted)
			    outBuffer.append(')');
		    }
		}

		// Like toLispString, but without the outer parentheses and
		// with "nil" for an empty result
		String toDisplayString() { // show whats in the cell
		   // Strips one outer pair of parentheses. For example, "(a b)" shows as "a b" and "()"
		   // shows as "nil".
		   String s = toLispString().trim();
		   if (s.length() > 0 && s.charAt(0) == '(')
		       s = s.substring(1);
		    
		   if (s.length() > 0 && s.charAt(s.length() - 1) == ')')
		       s = s.substring(0, s.length() - 1);
		   
		   if (s.trim().length() == 0)
		       s = "nil";
		   
		   return s;
		}
    }
    // //////////////////
    // Output and file constants
    // //////////////////
    final String CRLF = "\r\n"; 
    /**
     * The path is relative to the working directory, and the directory is not created here.
     */
    final String saveDirectory = "l";
    final String fileExtension = ".l";
    
    // /////////////////////
    // Common Useful Symbols
    // /////////////////////
    LispCell symbols; // list of all symbols in the current environment
    LispCell symbolMark; // allows forgetting symbols down to the last 'mark'
    /**
     * These are interned before the constructor calls markSymbols, so forgetAll never removes
     * them.
     */
    LispCell emptyAtom = intern("");
    LispCell nilAtom = intern("nil");
    LispCell trueAtom = intern("true");
    LispCell falseAtom = intern("false");
    LispCell closeParen = intern(")");
    LispCell openParen = intern("(");
    LispCell newline = intern("\n");
    LispCell quoteSymbol = intern("'");
    LispCell equal = intern("=");
    LispCell atomSymbol = intern("atom");
    LispCell evalSymbol = intern("eval");
    LispCell debug = intern("debug");
    LispCell dispSymbol = intern("disp");
    LispCell version = intern("version");
    LispCell what = intern("what"); // returns the type name of the object
    LispCell carSymbol = intern("car");
    LispCell cdrSymbol = intern("cdr");
    LispCell cadrSymbol = intern("cadr");
    LispCell caddrSymbol = intern("caddr");
    LispCell cadddrSymbol = intern("cadddr");
    LispCell consSymbol = intern("cons");
    LispCell list = intern("list");
    LispCell appendSymbol = intern("append");
    LispCell size = intern("size"); // for strings
    LispCell length = intern("length"); // for lists
    LispCell match = intern("match"); // list matching with wildcards
    LispCell findMatchSymbol = intern("findMatch");
    LispCell ifSymbol = intern("if");
    LispCell lambdaSymbol = intern("lambda");
    LispCell makeStringSymbol = intern("makeString");
    LispCell makeCharSymbol = intern("makeChar");
    LispCell tokenizeSymbol = intern("tokenize");
    LispCell def = intern("def");
    LispCell defsSymbol = intern("defs");
    LispCell oblistSymbol = intern("oblist");
    LispCell forgetAllSymbol = intern("forgetAll");
    LispCell save = intern("save");
    LispCell load = intern("load");
    
    // Arithmetic Symbols
    LispCell zero = new LispCell(0.0);
    /**
     * Number cells are made directly and are never interned. Numbers are compared by value, not by
     * identity.
     */
    LispCell one = new LispCell(1.0);
    LispCell plus = intern("+");
    LispCell minus = intern("-");
    LispCell times = intern("*");
    LispCell divide = intern("/");
    LispCell pow = intern("pow");
    LispCell sqrt = intern("sqrt");
    LispCell log = intern("log");
    LispCell exp = intern("exp");
    LispCell leSymbol = intern("<=");
    LispCell lt = intern("<");
    LispCell geSymbol = intern(">=");
    LispCell gt = intern(">");
    LispCell noapplySymbol = intern("noapply");

    boolean debugMode = false; // evaluation debug mode
    public boolean isDebug() {
	return debugMode;
    }
    
    Stack printFlags = new Stack(); // keeps the print flags
    Stack printBuffers = new Stack(); // keeps the print buffers per
    	    		    	      // script nesting
    
    public LispInterpreter() {
	// Make sure stacks are ready to go
	
	// The newline atom is treated as an error value by eval
	newline.err = true;
    	// The bottom flag is false, so disp prints directly unless a deeper flag is pushed.
    	printFlags.push(falseAtom);
    	printBuffers.push(emptyAtom);
    	
    	// nil evaluates to the empty atom
	nilAtom.valueStack.pop();
	// nil evaluates to the empty list rather than to itself.
	nilAtom.valueStack.push(emptyAtom);
	
	// Get the symbols that are already in the oblist not to be
	// zapped by 'forgetAll' (primitive functions, for example)
	markSymbols();
    }
    
    /**
     * Any non-empty atom tail, number or symbol, returns a alone, so cons('a, 'b) is just a. No
     * dotted pairs are ever built.
     */
    LispCell cons(LispCell a, LispCell b) {
    	if (b.isAtom && b != emptyAtom) // a non-empty atom as tail is dropped
    	    return a; // return non-dotted lists
    	else
    	    return new LispCell(a, b);
    }

    /**
     * The search is linear over the newest-first symbol list. Identity comparison of symbols
     * depends on one cell per text.
     */
    LispCell intern(String s) { // retrieves existing symbol else makes a new one
		for (LispCell x = symbols; x != null; x = x.cdr)
		    if (x.car.text.equals(s))
		    	return x.car;
	
		LispCell atom = new LispCell(s);
		symbols = new LispCell(atom, symbols);
	
		return atom;
    }

    /**
     * Copies a's cells and shares b. Any atom counts as empty here.
     */
    LispCell append(LispCell a, LispCell b) {
	if (a.isAtom) // a is empty atom
	    return b;
	else if (b.isAtom) // b is empty atom
	    return a;
	else
	    return cons(a.car, append(a.cdr, b));
    }

    /**
     * Every listed symbol is pushed to evaluate to itself, which hides all definitions and
     * bindings until restoreBindings. nil keeps its empty-list value.
     */
    void saveBindings() { // push onto the stack to keep a state that I can
	    	    	  // return to
	for (LispCell x = symbols; x != null; x = x.cdr)
		x.car.valueStack.push(x.car);
		
	nilAtom.valueStack.pop();
	nilAtom.valueStack.push(emptyAtom);
    }

    void restoreBindings() { // restore the stack to previous state
	for (LispCell x = symbols; x != null; x = x.cdr) {
	    x.car.valueStack.pop();
	    
	    // A symbol interned after saveBindings has only one entry. Popping empties its stack, so
	    // it is reset to itself.
	    if (x.car.valueStack.empty())
	    	x.car.valueStack.push(x.car);
	}
    }

    void markSymbols() { // will be used by forgetAll
	symbolMark = symbols;
    }
    
    /**
     * Extra parameters bind the empty atom, because car and cdr of the empty atom return itself.
     * Number parameters are skipped, and unbind skips them too, so pushes and pops stay equal.
     */
    void bind(LispCell params, LispCell args) { // pushes arguments onto
						// variable stack
						// (assignments)
	if (params.isAtom)	// e.g. "(lambda args ...)" is legal in Lisp but
				// is not supported in Purukkuru Lisp
	    return;

	// Binding from the last parameter back keeps the same pop order in unbind. A repeated name is
	// pushed twice and popped twice.
	bind(params.cdr, args.cdr); // jump to the end of list and go back
	if (params.car.isAtom && !params.car.isNumber)
	    params.car.valueStack.push(args.car);
    }

    /**
     * Must get the same parameter list that was passed to bind.
     */
    void unbind(LispCell params) { // local symbols must not be visible outside
				   // their matching scopes
	if (params.isAtom)
	    return;

	if (params.car.isAtom && !params.car.isNumber)
	    params.car.valueStack.pop();

	unbind(params.cdr);
    }

    /**
     * Counts top-level elements only. Any atom gives 0.
     */
    long count(LispCell y) {
	if (y.isAtom)
	    return 0;
	else
	    return 1 + count(y.cdr);
    }

    /**
     * Numbers are compared by value (1 equals 1.0), symbols by identity, and lists element by
     * element. A number never equals a symbol or a list.
     */
    boolean structurallyEqual(LispCell a, LispCell b) { // true if both
					    // structurally equal
	if (a.isNumber && b.isNumber)
	    return (a.nval == b.nval);
	else if (!a.isNumber && !b.isNumber) {
	    if (a.isAtom && b.isAtom)
		return (a == b);
	    else if (!a.isAtom && !b.isAtom)
		return (structurallyEqual(a.car, b.car)
			&& structurallyEqual(a.cdr, b.cdr));
	    else
		return false;
	} else
	    return false;
    }

    // With a list of nonbracketed atoms or symbols creates a concatenated
    // string
    LispCell makeString(LispCell list) {
    	// Sublists are skipped and numbers add their text, e.g. 1 adds "1.0". A symbol or number in
    	// place of the list gives the empty symbol.
    	StringBuffer buffer = new StringBuffer();
    	
    	for (LispCell head = list; !head.isAtom; head = head.cdr) {
    		if (!head.car.isAtom)	// an expression
    			continue;
    			
    		buffer.append(head.car.text);
    	}
    	
    	return intern(buffer.toString());	// make a symbol out of it
    }
    
    LispCell makeChar(LispCell number) {
    	// The fraction is dropped: 65.7 gives "A".
    	return intern(new Character((char)number.nval).toString());
    }
    
    /**
     * A '*' variable absorbs one or more list elements. Matching '(a b c) against '(a *x) first
     * tries *x = (b), fails, then backtracks to *x = (b c). A '+' variable matches any single
     * element, atom or sublist. A bare "*" or "+" is an ordinary symbol.
     */
    boolean match(LispCell x, LispCell pattern, boolean flag) {
	// 'flag' being true indicates backtracking, e.g. previous matching
	// attempt has failed and the function is now called to try yet
	// another matching combination (by absorbing 1 more element into
	// the '*' variable and not advancing the pattern)
	
	LispCell w = pattern.car;

	if (!pattern.isAtom && w.isAtom
		&& w.text.length() > 1 
		&& w.text.charAt(0) == '*') {

	    if (x.isAtom) // x is too short thus no match
		return false;
	    else {
		if (!flag) {
		    w.valueStack.pop();
		    w.valueStack.push(emptyAtom); // 'w' copies elements one
		    // by one from x and is used for access
		} // only
		// On backtracking the previous accumulation is kept and one more element is added.
		LispCell y = (LispCell) w.valueStack.pop();
		w.valueStack.push(append(y, cons(x.car, emptyAtom)));

		if (match(x.cdr, pattern.cdr, false))
		    return true;

		if (match(x.cdr, pattern, true))
		    return true;

		return false;
	    }
	} else if (pattern.isAtom && pattern.text.length() > 1
		&& pattern.text.charAt(0) == '+') {

	    // Assigns whole sublist from a list
	    pattern.valueStack.pop();
	    // Replaces the binding without pushing, so the variable's stack depth is unchanged.
	    pattern.valueStack.push(x);

	    return true;
	}

	if (x.isNumber && pattern.isNumber)
	    return (x.nval == pattern.nval);
	else if (!x.isNumber && !pattern.isNumber) {
	    if (x.isAtom && pattern.isAtom)
		return (x == pattern);
	    else if (!x.isAtom && !pattern.isAtom)
		return (match(x.car, pattern.car, false) && match(x.cdr,
			pattern.cdr, false));
	    else
		return false;
	} else
	    return false;
    }

    /**
     * Each case is a list headed by its pattern. Pattern variables stay bound after a match, so
     * the returned case can read them.
     */
    LispCell findMatch(LispCell x, LispCell list) {
	// tries to match a list to 'patterns' in a list of 'cases'
	for (LispCell y = list; !y.isAtom; y = y.cdr)
	    if (match(x, y.car.car, false))
		return y.car;

	return falseAtom;
    }
    
    /**
     * Each token becomes an interned symbol. A number or list gives false.
     */
    LispCell tokenize(LispCell list, LispCell delimiter) {
    	if (list.isAtom && !list.isNumber) {
	    StringTokenizer st = new StringTokenizer(list.text, 
	    	delimiter.text);
	    
	    LispCell listTokens = null;
	    
	    while (st.hasMoreTokens()) {
	    	if (listTokens == null)
		    listTokens = cons(intern(st.nextToken()), emptyAtom);
	    	else
		    listTokens = append(listTokens, 
	    	    cons(intern(st.nextToken()), emptyAtom));
	    }
	    return (listTokens == null) ? emptyAtom : listTokens;
	}

    	return falseAtom;
    }
    
    /**
     * The result is oldest first, because the newest-first symbol list is reversed by consing.
     */
    LispCell defs() { // synonymous to 'oblist' but only returns defined
    		      // symbols not
    		      // primitives or pattern variables (starting with '*' or '+')
		LispCell x = symbols;
		LispCell y = emptyAtom;
		
		while (x != null) {
		    LispCell v = x.car;
		    
		    if (v.isAtom) {
		    	// Only symbols interned after the mark are reported.
		    	if (x == symbolMark)
		    	    return y;
			else if (v.valueStack.peek() != v
				&& v.text.length() > 0
				&& v.text.charAt(0) != '*'
				&& v.text.charAt(0) != '+')
		            y = cons(v, y);
		    }
		    	
		    x = x.cdr;
		}
		
		// If the mark wasn't found, all defined symbols are returned
		return y;
    }
    
    /**
     * Each definition is written as (def ' name ' value) followed by a blank line. readStream
     * needs that blank line to end an expression, and it strips the "//" header lines.
     */
    LispCell save(LispCell atom) {
    	// Persistence
    	if (atom.isAtom && !atom.isNumber) {
	    PrintStream out = null;
	    FileOutputStream fileOut = null;

	    try {
	    	fileOut = new FileOutputStream(saveFile(atom.text));
	    		    
	    	out = new PrintStream(fileOut, false, "SJIS"); // load reads l/ files as SJIS
	    }
	    catch (Exception x) {
	    	System.err.println(
		    new StringBuffer("Opening file Exception: ")
		    .append(x).toString());
	    	return falseAtom;
	    }
	    
	    out.print("// Purukkuru Lisp : " + atom.text + this.fileExtension);
	    out.print(CRLF);
	    out.print("// saved at " + new Date());
	    out.print(CRLF);
	    out.print(CRLF);

	    LispCell defLists = defs();

	    while (defLists != emptyAtom) {
	    	LispCell e = defLists.car;
	    	LispCell v = (LispCell)e.valueStack.peek();
	    	
	    	// Both quotes keep the name and the value from being evaluated when the file is
	    	// loaded.
	    	out.print(cons(def, cons(quoteSymbol, cons(e, 
	    	    cons(quoteSymbol, cons(v, emptyAtom))))).toLispString());
	    	out.print(CRLF);
	    	out.print(CRLF);
	    
	    	defLists = defLists.cdr;
	    }
	    out.print("// EOF : " + atom.text + this.fileExtension);
	    out.print(CRLF);
	    out.close();
    	} else
	    return falseAtom;

    	return trueAtom;
    }

    LispCell load(LispCell atom) {
    	if (atom.isAtom && !atom.isNumber) {
    	    DataInputStream fin = null;

    	    try {
	    	fin = new DataInputStream(
	    	    new FileInputStream(saveFile(atom.text)));
	    		
		LispCell result = readStream(fin);
		
		fin.close();
		
		return result;
	    }
	    catch (Exception x) {
	    	System.err.println(
		    new StringBuffer("Opening file Exception: ")
		    .append(x).toString());
	    	return falseAtom;
	    }
	} else
	    return falseAtom;
    }

    /**
     * A name that resolves outside the save directory, e.g. with "..", throws. Callers turn that
     * into false.
     */
    private File saveFile(String name) throws IOException {
	File base = new File(saveDirectory).getCanonicalFile();
	File file = new File(base, name + this.fileExtension).getCanonicalFile();

	// The added separator stops a sibling directory with a matching prefix from passing.
	if (!file.getPath().startsWith(base.getPath() + File.separator))
	    throw new IOException("Invalid file name: " + name);

	return file;
    }

    /**
     * Writes to the current out stream, so out must already be set. A final expression with no
     * blank line after it is never evaluated.
     */
    LispCell readStream(DataInputStream input) {
    	// Given an input stream parses and evaluates input
    	// This is an external driver to LISP - not a part of LISP
    	// language
    	try {
    	    StringBuffer buffer = new StringBuffer();
    	    int line = 0;

	    while (input.available() > 0) {
	    	// multiline capable input buffering with comments;
	    	// a blank line ends an expression
	    	String s = FormatUtil.decodeSjis(input.readLine());
	    	// Everything after "//" is dropped, even inside a symbol.
	    	int comment = s.indexOf("//");

	    	if (comment != -1)
	    	    s = s.substring(0, comment);

	    	if (s.trim().length() == 0) {
	    	    if (buffer.length() > 0) {
	    	    	process(out, buffer.toString());
	    	    	buffer = new StringBuffer();
	    	    	line++;
	    	    }
	    	} else {
	    	    buffer.append(" ");
	    	    buffer.append(s);
	    	}
	    }
    	}
    	catch (Exception x) {
    	    System.err.println(
	    	new StringBuffer("Reading file Exception: ").append(x).toString());
    	    return falseAtom;
    	}
    	
    	return trueAtom;
    }

    /**
     * Atoms evaluate to the top of their value stack. A number evaluates to itself.
     */
    LispCell eval(LispCell x) { // evaluation
	// errors, run-time anomalies are detected but not corrected

	if (x.isAtom)
	    return (LispCell) x.valueStack.peek();

	// a quoted form in function position returns its quoted expression
	LispCell a = x.car;
	if (!a.isAtom && a.car == quoteSymbol)
	    return a.two();

	LispCell f;
	if (!a.isAtom && a.car == lambdaSymbol)
	    f = x.car;	    // on-the-fly define in lambda
	else		    // e.g. ((lambda (x) x)...)
	    f = eval(x.car); // function name or atom

	// Only the newline atom is flagged as an error, so only it propagates.
	if (f.err)	// bad function or atom
	    return f;

	// * * * SPECIAL CASES * * *
	if (f == quoteSymbol)
	    return x.two(); // special case for quote, avoid argument list
			    // evaluation

	if (f == ifSymbol) { // special case for if avoid argument list
			     // evaluation
	    LispCell b = eval(x.two());
	    if (b.err)
		return b;

	    // Only false selects the else branch, and nil counts as true. With no else, the result is
	    // the empty atom.
	    if (b == falseAtom) // only false selects the else branch
		return eval(x.fourth());
	    else
		return eval(x.three());
	}

	// * * * * Non-special cases * * * *
	LispCell args = evalList(x.cdr);

	if (args.err) // bad argument list passed along
	    return args;
	    
	LispCell userFunction = apply(f, args);
	if (userFunction != noapplySymbol)	// returns 'noapply' if
	    	    	// function doesn't apply to user
		    	// functions (primitives)
	    return userFunction;

	// A missing second argument reads as the empty atom.
	LispCell x1 = args.car;
	LispCell x2 = args.two();

	if (f == debug) {
	    // Only true turns debug on. Any other value turns it off.
	    debugMode = (x1 == this.trueAtom);
	    return x1;
	}

	// This is the printed length: the number 3 prints as "3.0", giving 3.
	if (f == size)
	    return new LispCell(x1.toLispString().length());

	if (f == length)
	    return new LispCell(count(x1));

	if (f == dispSymbol) {
	    if (printFlags.peek() == falseAtom) {	// direct
	    	out.print(x1.toDisplayString());
	    	out.print(CRLF);
	    }
	    else {	    	    	    	    	// buffered
	    	LispCell buffer = (LispCell)printBuffers.pop();
	    	LispCell displayCell = cons(x1, emptyAtom);
	    	
	    	buffer = append(buffer, displayCell);
	    	printBuffers.push(buffer);
	    }
	    return x1;
	}
	
	// Replaces the top binding. Inside a lambda that overwrites the parameter, and the change is
	// lost at unbind. The arguments are evaluated, so the name must be quoted.
	if (f == def) {
	    if (x1.isAtom && !x1.isNumber) {
	    	x1.valueStack.pop();
	    	x1.valueStack.push(x2);
	    }
	    return x2;
	}

	if (f == oblistSymbol) {
	    LispCell o = this.emptyAtom;
	
	    for (LispCell s = this.symbols; s != null; s = s.cdr)
		o = cons(s.car, o);

	    return o;
	}

	// Symbols interned after the mark leave the list. A later intern of the same text makes a
	// fresh cell.
	if (f == forgetAllSymbol) {
	    symbols = symbolMark;
	    this.out.print("ok");
	    this.out.print(CRLF);
	    return trueAtom;
	}
	
	if (f == tokenizeSymbol)
	    return tokenize(x1, x2);
	
	if (f == version)
	    return intern("Purukkuru Lisp Version 970519");

	if (f == what) {
	    String typeName = null;
	    
	    if (!x1.isAtom)
	    	typeName = "LIST";
	    else {
		if (x1.userObject != null)
		    typeName = new StringBuffer("Object[")
			.append(x1.userObject.toString())
			.append("]")
			.toString();
	        else if (x1.isNumber)
	    	    typeName = new StringBuffer("Number[")
	    	    	.append(x1.text)
	    	    	.append("]")
	    	    	.toString();
	        else
	    	    typeName = new StringBuffer("Name[")
	    		.append(x1.text)
	    		.append("]")
	    		.toString();
	    }

	    return intern(typeName);
	}

	if (f == save)
	    return save(x1);

	if (f == load)
	    return load(x1);

	if (f == defsSymbol)
	    return defs();
	    
	if (f == atomSymbol) {
	    if (x1.isAtom)
		return trueAtom;
	    else
		return falseAtom;
	}

	if (f == carSymbol)
	    return x1.car;

	if (f == cdrSymbol)
	    return x1.cdr;

	if (f == cadrSymbol)
	    return x1.cdr.car;
	    
	if (f == caddrSymbol)
	    return x1.cdr.cdr.car;

	if (f == cadddrSymbol)
	    return x1.cdr.cdr.cdr.car;

	if (f == consSymbol)
	    return cons(x1, x2);

	if (f == list)	// quick shortcut
	    return args;

	if (f == makeStringSymbol)
	    return makeString(x1);

	if (f == makeCharSymbol)
	    return makeChar(x1);
	    
	// match
	if (f == match) {
	    if (match(x1, x2, false))
		return trueAtom;
	    else
		return falseAtom;
	}

	// findMatch
	if (f == findMatchSymbol)
	    return findMatch(x1, x2);

	if (f == equal) {
	    if (structurallyEqual(x1, x2))
		return trueAtom;
	    else
		return falseAtom;
	}

	if (f == appendSymbol)
	    return append(x1, x2);

	// Non-number cells have nval 0, so (+ 'a 2) gives 2.0.
	if (f == plus)
	    return new LispCell(x1.nval + x2.nval);

	if (f == minus)
	    return new LispCell(x1.nval - x2.nval);

	if (f == times)
	    return new LispCell(x1.nval * x2.nval);

	// Division by zero follows IEEE doubles: Infinity or NaN.
	if (f == divide)
	    return new LispCell(x1.nval / x2.nval);

	if (f == pow)
	    return new LispCell(Math.pow(x1.nval, x2.nval));

	if (f == sqrt)
	    return new LispCell(Math.sqrt(x1.nval));

	if (f == log)
	    return new LispCell(Math.log(x1.nval));
	
	if (f == exp)
	    return new LispCell(Math.exp(x1.nval));
	
	if (f == leSymbol) {
	    if (x1.nval <= x2.nval)
		return trueAtom;
	    else
		return falseAtom;
	}

	if (f == lt) {
	    if (x1.nval < x2.nval)
		return trueAtom;
	    else
		return falseAtom;
	}

	if (f == geSymbol) {
	    if (x1.nval >= x2.nval)
		return trueAtom;
	    else
		return falseAtom;
	}

	if (f == gt) {
	    if (x1.nval > x2.nval)
		return trueAtom;
	    else
		return falseAtom;
	}

	// The expression runs with every existing symbol evaluating to itself.
	if (f == evalSymbol) {
	    saveBindings(); // change environments
	    LispCell b = eval(x1);
	    restoreBindings();

	    return b;
	}

	// main lambda evaluation
	LispCell p = f.two();
	LispCell t = f.three();
	// Parameters are bound only after all arguments are evaluated. For a symbol that is not a
	// lambda, the self-links make this return the symbol's value, so (foo 1) gives foo.
	bind(p, args);
	LispCell y = eval(t);
	unbind(p);

	return y;
    }

    /**
     * Arguments are evaluated left to right, and the first error stops evaluation.
     */
    LispCell evalList(LispCell x) { // used by function to evaluate
				    // its arguments
	if (x.isAtom)
	    return emptyAtom;

	LispCell yhead = eval(x.car);
	if (yhead.err)
	    return yhead;

	LispCell ytail = evalList(x.cdr);
	if (ytail.err)
	    return ytail;

	return cons(yhead, ytail);
    }
	
    /**
     * Any result other than noapply overrides every primitive below it, including def and disp.
     */
    LispCell apply(LispCell f, LispCell args) {
    	/*
    	 * This method can be used to implement functions natively in
    	 * Java
    	 */

    	return noapplySymbol;	// indicates no such application is implemented
    }

    /**
     * A token starting with '-' or a digit is tried as a number. "-" alone fails to parse and
     * becomes the minus symbol, and ".5" stays a symbol.
     */
    LispCell read() { // SXP read routines
	String atom = readToken();
	LispCell code;

	try {
	    double a = nval(atom);
	    code = new LispCell(a);
	} 
	catch (Exception x) {
	    code = intern(atom);
	}

	// A quote wraps the next expression: 'x reads as (' x).
	if (code == quoteSymbol) // special case: the quote takes the following
				 // single expression
	    return cons(code, cons(read(), emptyAtom));
	else if (code == openParen)
	    return readList();
	else
	    return code;
    }

    /**
     * Past the end, readToken supplies ")", so "(a b" reads as (a b).
     */
    LispCell readList() {
	LispCell x = read();

	if (x == closeParen)
	    return emptyAtom;
	else
	    return cons(x, readList());
    }

    double nval(String s) throws Exception { // for numbers in float format
	if (s.length() == 0)
	    throw new Exception();

	char c = s.charAt(0);

	if (c == '-' || (c >= '0' && c <= '9'))
	    return Double.valueOf(s).doubleValue();
	else
	    throw new Exception();
    }

    // GLOBAL STATE
    PrintStream out; // output stream
    String buffer; // char storage
    int pos; // readToken position

    String readToken() {
	StringBuffer s = new StringBuffer();
	char c;

	while (true) {
	    // At the end of the buffer every read gets ")". The position still advances, so pushing
	    // that ")" back does not step back into the last token.
	    c = this.pos >= this.buffer.length() ? ')' : this.buffer.charAt(this.pos);
	    this.pos++;

	    // Control characters, tab and newline included, are dropped even inside a token: "a\tb"
	    // reads as "ab".
	    if (c < 32) // meaningless characters for parsing
		continue;
	    else if (s.length() == 0) {
		if (c == 32) // blanks
		    continue;

		s.append(c);

		if (c == '(' || c == ')' || c == '\'')
		    return s.toString();
	    } else {
		if (c != 32 && c != '(' && c != ')' && c != '\'')
		    s.append(c);

		// A special character ends the token and is pushed back to be read as its own token.
		if (c == '(' || c == ')' || c == '\'') // push it back if 1 of
						       // specials
		    this.pos--;

		if (c == 32 || c == '(' || c == ')' || c == '\'') {
		    break;
		}
	    }
	}

	return s.toString();
    }

    void process(PrintStream out, String s) {
	this.out = out;
	this.buffer = s;
	this.pos = 0;

	// Only the first expression is read. Any text after it is ignored.
	LispCell x = read(); // read it all into one lisp expression

	if (debugMode) {
	    this.out.print(new StringBuffer("SXP: ")
	    	.append(x.toLispString())
	    	.append(".")
	    	.toString());
	    this.out.print(CRLF);
	}
	
	if (x.bad()) {
	    this.out.print("VAL: Syntax error!");
	    this.out.print(CRLF);
	    return;
	}

	LispCell b = eval(x);

	if (b == newline) { // the newline atom marks running out of data
	    this.out.print("VAL: Out of data!");
	    this.out.print(CRLF);
	    return;
	}

	if (debugMode) {
	    this.out.print(new StringBuffer("VAL: ")
	    	.append(b.toLispString())
	    	.append(".")
	    	.toString());
	    this.out.print(CRLF);
	}
    }	// main entry into purukkuru lisp
}
