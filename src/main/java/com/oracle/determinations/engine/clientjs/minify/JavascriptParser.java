/*
 * Parses a subset of JavaScript into a tree of JS node objects and prints it back in minified
 * form. A single cursor, pos, walks the source string: each parse method skips spaces, tries to
 * match at the cursor, advances only on success and reports through its boolean result. The
 * matched text goes in the shared field token and the built node in line, so each caller must read
 * them right after the call that set them. minify parses every top-level statement, repeats a
 * usage count and a strip pass until nothing is stripped, then gives short names to all counted
 * identifiers except top-level function and var names, and pretty-prints the tree.
 */
package com.oracle.determinations.engine.clientjs.minify;

import com.oracle.determinations.util.io.StreamUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class JavascriptParser
{

  private String       text;
  /**
   * Index of the next unread character; it only moves forward, except where a lookahead saves it
   * and puts it back after a failed match.
   */
  private int          pos;
  private int          length;
  /**
   * Text of the last lexeme matched by parseIdentifier, parseNumber, parseString, parseOp or
   * parsePrefix; any later match overwrites it, including one made inside hasIdentifier whose
   * position is then rolled back.
   */
  private String       token;
  /**
   * A new list is created on each successful parseParamDecl, so an earlier result is never changed
   * by a later parse.
   */
  private List<String> paramDecl;
  /**
   * Node built by the last successful statement, expression, value or suffix parse; parseLine sets
   * it to null first, so an empty statement ";" leaves it null.
   */
  private JSNode       line;

  public JavascriptParser(String text)
  {
    this.text = text;
    this.pos = 0;
    this.length = text.length();
  }

  private boolean isLeadingIdent(char ch)
  {
    // ASCII letters, '$' and '_' only; a digit cannot start an identifier, so "1a" is read by
    // parseNumber instead.
    return (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || ch == '$' || ch == '_';
  }

  private boolean isIdent(char ch)
  {
    return (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9') || ch == '$' || ch == '_';
  }

  /**
   * Keywords such as "var" or "function" come back as ordinary identifiers; callers tell them
   * apart by comparing token.
   */
  private boolean parseIdentifier()
  {
    skipWhitespace();

    int startPos = this.pos;

    if (this.pos < this.length && isLeadingIdent(this.text.charAt(this.pos)))
    {
      this.pos++;

      while (this.pos < this.length && isIdent(this.text.charAt(this.pos)))
      {
        this.pos++;
      }

      this.token = this.text.substring(startPos, pos);

      return true;
    }

    return false;
  }

  private boolean parseOpenCurlyBrace()
  {
    skipWhitespace();

    if (this.pos < this.length && this.text.charAt(this.pos) == '{')
    {
      this.pos++;

      return true;
    }

    return false;
  }

  private boolean parseCloseCurlyBrace()
  {
    skipWhitespace();

    if (this.pos < this.length && this.text.charAt(this.pos) == '}')
    {
      this.pos++;

      return true;
    }

    return false;
  }

  /**
   * Only space, tab, CR and LF are skipped; JavaScript comments are not, so any comment in the
   * input stops the parse.
   */
  private void skipWhitespace()
  {
    while (this.pos < this.length)
    {
      char ch = this.text.charAt(this.pos);

      if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n')
      {
        break;
      }

      this.pos++;
    }
  }

  private boolean parseChar(char op)
  {
    skipWhitespace();

    if (this.pos < this.length && this.text.charAt(this.pos) == op)
    {
      this.pos++;

      return true;
    }

    return false;
  }

  private boolean parseComma()
  {
    return parseChar(',');
  }

  private boolean parseSemiColon()
  {
    skipWhitespace();

    if (this.pos < this.length && this.text.charAt(this.pos) == ';')
    {
      this.pos++;

      return true;
    }

    return false;
  }

  /**
   * Consumes blanks up to and including the first CR or LF and returns true; for "  \n x" it eats
   * "  \n" and leaves " x". With no newline before the next non-blank it returns false but keeps
   * the blanks it consumed.
   */
  private boolean parseEOL()
  {
    while (this.pos < this.length)
    {
      char ch = this.text.charAt(this.pos);

      if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n')
      {
        break;
      }

      this.pos++;

      if (ch == '\r' || ch == '\n')
      {
        return true;
      }
    }

    return false;
  }

  private boolean isdigit(char ch)
  {
    return ch >= '0' && ch <= '9';
  }

  /**
   * Reads digits, then an optional '.' and more digits; "3.14" and ".5" match, while a sign or an
   * exponent is not part of the token.
   */
  private boolean parseNumber()
  {
    skipWhitespace();

    int start = this.pos;

    while (this.pos < this.length && isdigit(this.text.charAt(this.pos)))
    {
      this.pos++;
    }

    if (this.pos < this.length && this.text.charAt(this.pos) == '.')
    {
      this.pos++;

      while (this.pos < this.length && isdigit(this.text.charAt(this.pos)))
      {
        this.pos++;
      }
    }

    if (this.pos > start)
    {
      this.token = this.text.substring(start, this.pos);

      return true;
    }

    return false;
  }

  /**
   * Token keeps its quotes. A backslash skips the next character, so in 'it\'s' the escaped quote
   * does not end the string and token is all seven characters. An unterminated string throws
   * instead of returning false.
   */
  private boolean parseString()
  {
    skipWhitespace();

    int startPos = this.pos;

    if (this.pos < this.length && this.text.charAt(this.pos) == '"')
    {
      this.pos++;

      while (this.pos < this.length && this.text.charAt(this.pos) != '"')
      {
        if (this.text.charAt(this.pos) == '\\')
        {
          this.pos++;
        }

        this.pos++;
      }

      if (this.pos < this.length && this.text.charAt(this.pos) == '"')
      {
        this.pos++;

        this.token = this.text.substring(startPos, this.pos);

        return true;
      }

      require(false);
    }
    else if (this.pos < this.length && this.text.charAt(this.pos) == '\'')
    {
      this.pos++;

      while (this.pos < this.length && this.text.charAt(this.pos) != '\'')
      {
        if (this.text.charAt(this.pos) == '\\')
        {
          this.pos++;
        }

        this.pos++;
      }

      if (this.pos < this.length && this.text.charAt(this.pos) == '\'')
      {
        this.pos++;

        this.token = this.text.substring(startPos, this.pos);

        return true;
      }

      require(false);
    }

    return false;
  }

  /**
   * Takes the longest operator from a fixed set, for example ">>=" as '>' then '>' then '=', and
   * "===" through two optional '=' checks. '.', '?', ':' and ',' are not operators, so they end a
   * term.
   */
  private boolean parseOp()
  {
    skipWhitespace();

    if (this.pos >= this.length)
    {
      return false;
    }

    int startPos = this.pos;

    switch (this.text.charAt(this.pos))
    {
      case '>':
        this.pos++;

        if (this.pos < this.length && this.text.charAt(this.pos) == '>')
        {
          this.pos++;
        }

        if (this.pos < this.length && this.text.charAt(this.pos) == '=')
        {
          this.pos++;
        }

        this.token = this.text.substring(startPos, this.pos);

        return true;

      case '<':
        this.pos++;

        if (this.pos < this.length && this.text.charAt(this.pos) == '<')
        {
          this.pos++;
        }

        if (this.pos < this.length && this.text.charAt(this.pos) == '=')
        {
          this.pos++;
        }

        this.token = this.text.substring(startPos, this.pos);

        return true;

      case '+':
        this.pos++;

        // Only one of "+=" and "++" can follow, so "+++" yields "++" and leaves the third '+' for
        // the next call.
        if (this.pos < this.length && this.text.charAt(this.pos) == '=')
        {
          this.pos++;
        }
        else if (this.pos < this.length && this.text.charAt(this.pos) == '+')
        {
          this.pos++;
        }

        this.token = this.text.substring(startPos, this.pos);

        return true;

      case '-':
        this.pos++;

        if (this.pos < this.length && this.text.charAt(this.pos) == '=')
        {
          this.pos++;
        }
        else if (this.pos < this.length && this.text.charAt(this.pos) == '-')
        {
          this.pos++;
        }

        this.token = this.text.substring(startPos, this.pos);

        return true;

      case '*':
        this.pos++;

        if (this.pos < this.length && this.text.charAt(this.pos) == '=')
        {
          this.pos++;
        }

        this.token = this.text.substring(startPos, this.pos);

        return true;

      case '/':
        this.pos++;

        if (this.pos < this.length && this.text.charAt(this.pos) == '=')
        {
          this.pos++;
        }

        this.token = this.text.substring(startPos, this.pos);

        return true;

      case '%':
        this.pos++;

        if (this.pos < this.length && this.text.charAt(this.pos) == '=')
        {
          this.pos++;
        }

        this.token = this.text.substring(startPos, this.pos);

        return true;

      case '=':
        this.pos++;

        if (this.pos < this.length && this.text.charAt(this.pos) == '=')
        {
          this.pos++;
        }

        if (this.pos < this.length && this.text.charAt(this.pos) == '=')
        {
          this.pos++;
        }

        this.token = this.text.substring(startPos, this.pos);

        return true;

      case '!':
        this.pos++;

        if (this.pos < this.length && this.text.charAt(this.pos) == '=')
        {
          this.pos++;
        }

        if (this.pos < this.length && this.text.charAt(this.pos) == '=')
        {
          this.pos++;
        }

        this.token = this.text.substring(startPos, this.pos);

        return true;

      case '|':
        this.pos++;

        if (this.pos < this.length && this.text.charAt(this.pos) == '|')
        {
          this.pos++;
        }

        if (this.pos < this.length && this.text.charAt(this.pos) == '=')
        {
          this.pos++;
        }

        this.token = this.text.substring(startPos, this.pos);

        return true;

      case '&':
        this.pos++;

        if (this.pos < this.length && this.text.charAt(this.pos) == '&')
        {
          this.pos++;
        }

        if (this.pos < this.length && this.text.charAt(this.pos) == '=')
        {
          this.pos++;
        }

        this.token = this.text.substring(startPos, this.pos);

        return true;

      default:

        // The keyword must be a whole identifier; the spaces in the token keep it apart from the
        // operands once printed.
        if (hasIdentifier("instanceof"))
        {
          this.token = " instanceof ";

          return true;
        }

        return false;
    }
  }

  /**
   * Any failed requirement aborts the whole parse with no position, so minify returns nothing for
   * input it cannot read.
   */
  private void require(boolean test)
  {
    if (!test)
    {
      throw new RuntimeException("parse error");
    }
  }

  private String requireIdentifier()
  {
    require(parseIdentifier());

    return this.token;
  }

  /**
   * Returns false without consuming anything if there is no '('; "()" gives an empty list, and a
   * trailing comma throws because another name is required.
   */
  private boolean parseParamDecl()
  {
    if (!parseChar('('))
    {
      return false;
    }

    this.paramDecl = new ArrayList<String>();

    if (parseIdentifier())
    {
      this.paramDecl.add(this.token);

      while (parseComma())
      {
        this.paramDecl.add(requireIdentifier());
      }
    }

    require(parseChar(')'));

    return true;
  }

  private List<String> requireParamDecl()
  {
    require(parseParamDecl());

    return this.paramDecl;
  }

  /**
   * Called after "var" is consumed. names and values are parallel lists, with null where there is
   * no initializer: "a = 1, b" gives names [a, b] and values [number 1, null]. Initializers stop
   * at a comma because a comma is not an operator.
   */
  private JSVar parseVarDecl()
  {
    JSVar var = new JSVar();

    do
    {
      String name = requireIdentifier();

      var.names.add(name);

      if (parseChar('='))
      {
        require(parseExpression());

        var.values.add(this.line);
      }
      else
      {
        var.values.add(null);
      }
    } while (parseComma());

    return var;
  }

  /**
   * Lookahead for a whole-word keyword: "typeofx" does not match "typeof". On a mismatch pos is
   * restored, though token may already hold the other word.
   */
  private boolean hasIdentifier(String ident)
  {
    int savePos = this.pos;

    if (parseIdentifier() && this.token.equals(ident))
    {
      return true;
    }

    this.pos = savePos;

    return false;
  }

  /**
   * Only the three-clause form is read, and each clause must be present, so "for (;;)" throws.
   */
  private JSFor parseFor()
  {
    JSFor jsfor = new JSFor();

    require(parseChar('('));

    if (hasIdentifier("var"))
    {
      jsfor.init = parseVarDecl();
    }
    else
    {
      require(parseExpression());

      jsfor.init = this.line;
    }

    require(parseChar(';'));

    require(parseExpression());

    jsfor.cond = this.line;

    require(parseChar(';'));

    require(parseExpression());

    jsfor.post = this.line;

    require(parseChar(')'));

    require(parseLine());

    jsfor.body = this.line;

    return jsfor;
  }

  private JSWhile parseWhile()
  {
    JSWhile jswhile = new JSWhile();

    require(parseChar('('));

    require(parseExpression());

    jswhile.cond = this.line;

    require(parseChar(')'));

    require(parseLine());

    jswhile.body = this.line;

    return jswhile;
  }

  /**
   * Alternatives are tried in order: labelled loop, keyword statement, block, expression
   * statement, empty statement. Because line is reset, a bare ";" returns true with line null, and
   * callers add that null to their bodies.
   */
  private boolean parseLine()
  {
    this.line = null;

    int savePos = this.pos;

    if (parseIdentifier())
    {
      if (parseChar(':'))
      {
        String label = this.token;

        if (hasIdentifier("for"))
        {
          JSFor jsfor = parseFor();

          jsfor.label = label;

          this.line = jsfor;

          return true;
        }

        if (hasIdentifier("while"))
        {
          JSWhile jswhile = parseWhile();

          jswhile.label = label;

          this.line = jswhile;

          return true;
        }

        // A label is accepted only in front of for or while; any other labelled statement throws.
        require(false);
      }

      if (this.token.equals("function"))
      {
        JSFunction fn = new JSFunction();

        fn.name = requireIdentifier();

        fn.params = requireParamDecl();

        require(parseOpenCurlyBrace());

        while (parseLine())
        {
          fn.body.add(this.line);
        }

        require(parseCloseCurlyBrace());

        this.line = fn;

        return true;
      }

      if (this.token.equals("var"))
      {
        this.line = parseVarDecl();

        parseSemiColon();

        return true;
      }

      if (this.token.equals("for"))
      {
        this.line = parseFor();

        return true;
      }

      if (this.token.equals("while"))
      {
        this.line = parseWhile();

        return true;
      }

      if (this.token.equals("if"))
      {
        JSIf jsif = new JSIf();

        require(parseChar('('));

        require(parseExpression());

        jsif.cond = this.line;

        require(parseChar(')'));

        require(parseLine());

        jsif.body = this.line;

        // The identifier after the if body may not be "else", so the position is saved and put
        // back when it is not.
        savePos = this.pos;

        if (parseIdentifier() && this.token.equals("else"))
        {
          require(parseLine());

          jsif.elseBody = this.line;
        }
        else
        {
          this.pos = savePos;
        }

        this.line = jsif;

        return true;
      }

      if (this.token.equals("return"))
      {
        // A newline right after "return" ends the statement with no value, which matches
        // JavaScript's rule for return followed by a line break.
        if (parseEOL())
        {
          // a bare return at the end of a line returns nothing
          this.line = new JSReturn();

          return true;
        }

        JSReturn ret = new JSReturn();

        // For "return;" the expression fails, val stays null and the semicolon is consumed next.
        if (parseExpression())
        {
          ret.val = this.line;
        }

        parseSemiColon();

        this.line = ret;

        return true;
      }

      if (this.token.equals("throw"))
      {
        require(parseExpression());

        parseSemiColon();

        JSThrow thrower = new JSThrow();

        thrower.val = this.line;

        this.line = thrower;

        return true;
      }

      if (this.token.equals("continue"))
      {
        JSContinue cont = new JSContinue();

        // A label after continue counts only if it is on the same line.
        if (!parseEOL())
        {
          if (parseIdentifier())
          {
            cont.label = this.token;
          }
        }

        parseSemiColon();

        this.line = cont;

        return true;
      }

      // Not a statement keyword, so the identifier is put back to be read again as the start of an
      // expression.
      this.pos = savePos;
    }

    if (parseChar('{'))
    {
      JSBlock block = new JSBlock();

      while (parseLine())
      {
        block.body.add(this.line);
      }

      require(parseChar('}'));

      this.line = block;

      return true;
    }

    // The trailing semicolon is optional, so statements split only by a newline still parse.
    if (parseExpression())
    {
      parseSemiColon();

      return true;
    }

    if (parseSemiColon())
    {
      return true;
    }

    return false;
  }

  /**
   * The branches of a conditional are read with parseTerm, not parseExpression, so a conditional
   * nested inside a branch is left out of this node unless it is in parentheses.
   */
  private boolean parseExpression()
  {
    if (!parseTerm())
    {
      return false;
    }

    if (parseChar('?'))
    {
      JSTernary ternary = new JSTernary();

      ternary.testVal = this.line;

      require(parseTerm());

      ternary.trueVal = this.line;

      require(parseChar(':'));

      require(parseTerm());

      ternary.falseVal = this.line;

      this.line = ternary;
    }

    return true;
  }

  /**
   * Builds one flat list with no precedence: n factors and n - 1 operators. "x = y + 1" gives
   * factors [x, y, 1] and ops ["=", "+"]; a single factor is returned unwrapped.
   */
  private boolean parseTerm()
  {
    if (!parseFactor())
    {
      return false;
    }

    JSNode factor = this.line;

    if (parseOp())
    {
      JSTerm term = new JSTerm();

      term.ops.add(this.token);

      term.factors.add(factor);

      require(parseFactor());

      term.factors.add(this.line);

      while (parseOp())
      {
        term.ops.add(this.token);

        require(parseFactor());

        term.factors.add(this.line);
      }

      this.line = term;
    }

    return true;
  }

  /**
   * Prefixes, then one value, then suffixes. "!a.b(c)" gives prefixes ["!"], value a, suffixes
   * [dot b, call (c)]. If no value follows, pos goes back so the prefixes already read are given
   * back too.
   */
  private boolean parseFactor()
  {
    int savePos = this.pos;

    JSFactor factor = new JSFactor();

    while (parsePrefix())
    {
      factor.prefixes.add(this.token);
    }

    if (!parseValue())
    {
      this.pos = savePos;

      return false;
    }

    factor.value = this.line;

    while (parseSuffix())
    {
      factor.suffixes.add(this.line);
    }

    // A factor with no prefix or suffix is replaced by its value to keep the tree small.
    if (factor.prefixes.size() == 0 && factor.suffixes.size() == 0)
    {
      this.line = factor.value;
    }
    else
    {
      this.line = factor;
    }

    return true;
  }

  /**
   * '-' is matched one character at a time, so "--x" in prefix position yields two "-" prefixes.
   */
  private boolean parsePrefix()
  {
    if (parseChar('!'))
    {
      this.token = "!";

      return true;
    }

    if (parseChar('-'))
    {
      this.token = "-";

      return true;
    }

    if (hasIdentifier("typeof"))
    {
      this.token = "typeof ";

      return true;
    }

    return false;
  }

  /**
   * Member access, indexing and calls may continue on a new line, but "++" or "--" after a line
   * break is refused, so it starts the next statement instead.
   */
  private boolean parseSuffix()
  {
    boolean hasEOL = parseEOL();

    if (parseChar('.'))
    {
      requireIdentifier();

      this.line = new JSDotRef(this.token);

      return true;
    }

    if (parseChar('['))
    {
      require(parseExpression());

      require(parseChar(']'));

      // The node is built from the index expression just parsed.
      this.line = new JSIndex(this.line);

      return true;
    }

    if (parseChar('('))
    {
      JSInvoke invoke = new JSInvoke();

      if (parseChar(')'))
      {
        this.line = invoke;

        return true;
      }

      require(parseExpression());

      invoke.params.add(this.line);

      while (parseChar(','))
      {
        require(parseExpression());

        invoke.params.add(this.line);
      }

      require(parseChar(')'));

      this.line = invoke;

      return true;
    }

    if (hasEOL)
    {
      return false;
    }

    // parseOp may match some other operator, so the position is restored for parseTerm to read it.
    int savePos = this.pos;

    if (parseOp() && (this.token.equals("++") || this.token.equals("--")))
    {
      this.line = new JSSuffixOp(this.token);

      return true;
    }

    this.pos = savePos;

    return false;
  }

  /**
   * A function here has no name. "new" takes a whole expression, so "new Foo(a)" wraps the call
   * Foo(a). Object keys must be identifiers, so a quoted key throws.
   */
  private boolean parseValue()
  {
    if (parseIdentifier())
    {
      if (this.token.equals("function"))
      {
        JSFunction fn = new JSFunction();

        fn.params = requireParamDecl();

        require(parseOpenCurlyBrace());

        while (parseLine())
        {
          fn.body.add(this.line);
        }

        require(parseCloseCurlyBrace());

        this.line = fn;

        return true;
      }

      if (this.token.equals("new"))
      {
        JSNew jsnew = new JSNew();

        require(parseExpression());

        jsnew.value = this.line;

        this.line = jsnew;

        return true;
      }

      this.line = new JSIdentifier(this.token);

      return true;
    }

    if (parseNumber())
    {
      this.line = new JSNumber(this.token);

      return true;
    }

    if (parseString())
    {
      this.line = new JSString(this.token);

      return true;
    }

    if (parseChar('('))
    {
      JSSubExpression expr = new JSSubExpression();

      require(parseExpression());

      expr.value = this.line;

      require(parseChar(')'));

      this.line = expr;

      return true;
    }

    if (parseChar('['))
    {
      JSArrayValue expr = new JSArrayValue();

      if (parseChar(']'))
      {
        this.line = expr;

        return true;
      }

      require(parseExpression());

      expr.values.add(this.line);

      while (parseChar(','))
      {
        require(parseExpression());

        expr.values.add(this.line);
      }

      require(parseChar(']'));

      this.line = expr;

      return true;
    }

    if (parseChar('{'))
    {
      JSObjectValue expr = new JSObjectValue();

      if (parseChar('}'))
      {
        this.line = expr;

        return true;
      }

      do
      {
        require(parseIdentifier());

        expr.fields.add(this.token);

        require(parseChar(':'));

        require(parseExpression());

        expr.values.add(this.line);
      } while (parseChar(','));

      require(parseChar('}'));

      this.line = expr;

      return true;
    }

    return false;
  }

  /**
   * Mixed-base encoding: the first character is idx mod 54 from the leading set, then the rest of
   * idx / 54 in base 64, least significant digit first. 0 gives "$", 53 gives "z", and 54 gives
   * '$' then tail 1 as '_', so "$_". Each idx maps to a different name.
   */
  static String toMangledIdent(int idx)
  {
    String leadingChar = "$_ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
    String trailingChar = "$_ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    StringBuilder builder = new StringBuilder();

    builder.append(leadingChar.charAt(idx % leadingChar.length()));

    for (int tail = (idx / leadingChar.length()) | 0; tail > 0; tail /= trailingChar.length())
    {
      builder.append(trailingChar.charAt(tail % trailingChar.length()));
    }

    return builder.toString();
  }

  public static String minify(String source)
  {
    JavascriptParser parser = new JavascriptParser(source);
    PrettyPrint printer = new PrettyPrint();

    ArrayList<JSNode> lines = new ArrayList<JSNode>();

    WalkIdentifierUsage usageWalker = new WalkIdentifierUsage();

    while (parser.parseLine())
    {
      lines.add(parser.line);
    }

    boolean anyStripped = false;

    // Counts are rebuilt on each pass because stripping a node can lower the counts of names used
    // inside it; the loop ends after a pass that reports nothing stripped.
    do
    {
      // The walker is reused across passes, so stale counts must be cleared first.
      usageWalker.usageCount.clear();

      for (int idx = 0; idx < lines.size(); idx++)
      {
        lines.get(idx).accept(usageWalker);
      }

      WalkStripUnusedFunctions stripper = new WalkStripUnusedFunctions(usageWalker.usageCount);

      for (int idx = 0; idx < lines.size(); idx++)
      {
        lines.get(idx).accept(stripper);
      }

      anyStripped = stripper.anyStripped;

    } while (anyStripped);

    // Top-level function names and var names are taken out of the rename set, so they keep their
    // source names in the output.
    for (int idx = 0; idx < lines.size(); idx++)
    {
      JSNode node = lines.get(idx);

      if (node instanceof JSFunction)
      {
        String name = ((JSFunction)node).name;

        usageWalker.usageCount.remove(name);
      }
      else if (node instanceof JSVar)
      {
        JSVar vardecl = (JSVar)node;

        for (int nidx = 0; nidx < vardecl.names.size(); nidx++)
        {
          usageWalker.usageCount.remove(vardecl.names.get(nidx));
        }
      }
    }

    ArrayList<String> idents = new ArrayList<>(usageWalker.usageCount.keySet());

    // Sorted by descending use count, so the most used names get the shortest mangled names; the
    // first 54 get one character.
    Collections.sort(idents, new Comparator<String>()
    {
      @Override
      public int compare(String o1, String o2)
      {
        // Both keys come from the map's own key set, so get never returns null here.
        return (usageWalker.usageCount.get(o2).intValue() - usageWalker.usageCount.get(o1).intValue());
      }
    });

    HashMap<String, String> rewriteMap = new HashMap<>();

    for (int idx = 0; idx < idents.size(); idx++)
    {
      // Position in the sorted list picks the mangled name, so the mapping from old to new names
      // is one-to-one.
      rewriteMap.put(idents.get(idx), toMangledIdent(idx));
    }

    WalkRewriteIdentifier rewriter = new WalkRewriteIdentifier(rewriteMap);

    for (int idx = 0; idx < lines.size(); idx++)
    {
      lines.get(idx).accept(rewriter);
    }

    for (int idx = 0; idx < lines.size(); idx++)
    {
      printer.printLine(lines.get(idx));
    }

    return printer.builder.toString();
  }

  public static void main(String[] args) throws IOException
  {
    // args[0] is the input path and args[1] the output path; both are read and written as UTF-8,
    // and a missing argument throws before any work is done.
    String input = new String(StreamUtils.readAll(args[0]), StandardCharsets.UTF_8);

    String minified = minify(input);

    try (FileOutputStream fos = new FileOutputStream(args[1]))
    {
      fos.write(minified.getBytes(StandardCharsets.UTF_8));
    }
  }
}
