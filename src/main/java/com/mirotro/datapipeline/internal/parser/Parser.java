/*
 * Turns expression text into an Expression tree by recursive descent, with one method per
 * precedence level. Each level calls the next tighter one for its operands and loops while its own
 * operator is the current token, so binary operators group from the left. The parse methods share
 * one token of lookahead: next() fills type and token and records position and end, and take() and
 * expect() consume that token. Operators that need logical or arithmetic operands wrap other
 * results in coercion nodes through toLogical and toArithmetic. Errors carry the whole text and
 * the start position of the token where parsing stopped.
 */
package com.mirotro.datapipeline.internal.parser;

import com.mirotro.datapipeline.core.DataException;
import com.mirotro.datapipeline.core.Enterprise;
import com.mirotro.datapipeline.core.Functions;
import com.mirotro.datapipeline.internal.expression.ArrayAccessExpression;
import com.mirotro.datapipeline.internal.expression.Expression;
import com.mirotro.datapipeline.internal.expression.ExpressionPair;
import com.mirotro.datapipeline.internal.expression.FunctionCallExpression;
import com.mirotro.datapipeline.internal.expression.PropertyAccessExpression;
import com.mirotro.datapipeline.internal.expression.QuantityExpression;
import com.mirotro.datapipeline.internal.expression.arithmetic.ArithmeticCoercionExpression;
import com.mirotro.datapipeline.internal.expression.arithmetic.ArithmeticExpression;
import com.mirotro.datapipeline.internal.expression.arithmetic.DivisionExpression;
import com.mirotro.datapipeline.internal.expression.arithmetic.ExponentialExpression;
import com.mirotro.datapipeline.internal.expression.arithmetic.LiteralNumberExpression;
import com.mirotro.datapipeline.internal.expression.arithmetic.ModulusExpression;
import com.mirotro.datapipeline.internal.expression.arithmetic.MultiplicationExpression;
import com.mirotro.datapipeline.internal.expression.arithmetic.NegativeQuantityExpression;
import com.mirotro.datapipeline.internal.expression.arithmetic.PositiveQuantityExpression;
import com.mirotro.datapipeline.internal.expression.arithmetic.SubtractionExpression;
import com.mirotro.datapipeline.internal.expression.character.LiteralStringExpression;
import com.mirotro.datapipeline.internal.expression.logical.AndExpression;
import com.mirotro.datapipeline.internal.expression.logical.EqualToExpression;
import com.mirotro.datapipeline.internal.expression.logical.LiteralLogicalExpression;
import com.mirotro.datapipeline.internal.expression.logical.LogicalCoercionExpression;
import com.mirotro.datapipeline.internal.expression.logical.LogicalExpression;
import com.mirotro.datapipeline.internal.expression.logical.NotEqualToExpression;
import com.mirotro.datapipeline.internal.expression.logical.NotExpression;
import com.mirotro.datapipeline.internal.expression.logical.OrExpression;
import com.mirotro.datapipeline.internal.expression.logical.XorExpression;
import com.mirotro.datapipeline.internal.expression.numeric.NumericOperators;
import com.mirotro.datapipeline.internal.expression.temporal.LiteralIntervalExpression;
import com.mirotro.datapipeline.internal.expression.temporal.LiteralMomentExpression;
import com.mirotro.datapipeline.internal.expression.untyped.UntypedAdditionExpression;
import com.mirotro.datapipeline.internal.expression.untyped.UntypedGreaterThanExpression;
import com.mirotro.datapipeline.internal.expression.untyped.UntypedGreaterThanOrEqualToExpression;
import com.mirotro.datapipeline.internal.expression.untyped.UntypedLessThanExpression;
import com.mirotro.datapipeline.internal.expression.untyped.UntypedLessThanOrEqualToExpression;
import com.mirotro.datapipeline.internal.expression.untyped.UntypedNullExpression;
import com.mirotro.datapipeline.internal.expression.untyped.UntypedVariableExpression;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Recursive-descent parser of expression text. Precedence, lowest first: comma; or (also ||);
 * xor; and (also &&); not (also !); = == != <>; &lt; &lt;= &gt; &gt;=; + -; * / %; ** (right to left);
 * unary - +; an amount followed by an interval unit; .property and [index]; then literals,
 * variables (name, ${any text}, ?), function calls and parentheses. Keywords and units ignore
 * case; strings take double or single quotes with backslash escapes; integers are Longs, other
 * numbers Doubles; date '...' and timestamp '...' are moments. Failures are DataExceptions.
 */
public class Parser {

    /**
     * Token kinds; after every call to next(), type holds exactly one of them.
     */
    private static final int EOF = 0, NUMBER = 1, STRING = 2, IDENTIFIER = 3, VARIABLE = 4, SYMBOL = 5;

    /**
     * next() takes the first entry that matches, so each two-character symbol comes before its
     * one-character prefix; otherwise "<=" would lex as "<" then "=". A lone "&" or "|" matches
     * nothing and is rejected.
     */
    private static final String[] SYMBOLS = {"**", "==", "!=", "<>", "<=", ">=", "&&", "||",
            "*", "/", "%", "+", "-", "(", ")", "[", "]", ",", ".", "=", "<", ">", "!", "?"};

    /**
     * parseInterval compares against this set in lower case, so "5 Minutes" and "5 minutes" both
     * read as intervals.
     */
    private static final Set<String> UNITS = new HashSet<String>(Arrays.asList("millisecond", "milliseconds",
            "second", "seconds", "minute", "minutes", "hour", "hours", "day", "days", "week", "weeks"));

    /**
     * parsePrimary refuses these as variable names; true, false and null are not here because
     * parsePrimary handles them itself.
     */
    private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList("and", "or", "xor", "not"));

    private final String text;
    /**
     * Start of the current token, which error messages report; at EOF it equals the text length.
     */
    private int position;
    /**
     * One past the current token; the next call to next() resumes scanning here.
     */
    private int end;
    private int type;
    /**
     * Exact text of the current token, or "" at EOF.
     */
    private String token;

    /**
     * Empty or whitespace-only text fails before any lexing; otherwise the first token is read so
     * every parse method starts with lookahead in place.
     */
    private Parser(String text) {
        if (text == null || text.trim().length() == 0) {
            throw new DataException("expression is empty");
        }
        this.text = text;
        next();
    }

    public static Expression parseExpression(String text) {
        Parser parser = new Parser(text);
        Expression expression = parser.parseList();
        // Whole-text parsing: "1 2" parses 1, stops at the second token and fails with unexpected
        // '2' at position 2.
        if (parser.type != EOF) {
            throw parser.unexpected();
        }
        return expression;
    }

    public static LogicalExpression parseLogicalExpression(String text) {
        // A result that is not already logical, such as the bare variable "x", comes back wrapped
        // in a LogicalCoercionExpression.
        return toLogical(parseExpression(text));
    }

    private Expression parseList() {
        Expression expression = parseOr();
        // Pairs nest to the left: "a, b, c" becomes ExpressionPair(ExpressionPair(a, b), c).
        while (isSymbol(",")) {
            next();
            expression = new ExpressionPair(expression, parseOr());
        }
        return expression;
    }

    private Expression parseOr() {
        Expression expression = parseXor();
        while (isKeyword("or") || isSymbol("||")) {
            // The operator's spelling goes into the node, so "a or b || c" yields Or(Or(a, b), c)
            // and each node keeps its own spelling.
            String operator = take();
            expression = new OrExpression(toLogical(expression), toLogical(parseXor()), operator);
        }
        return expression;
    }

    private Expression parseXor() {
        Expression expression = parseAnd();
        while (isKeyword("xor")) {
            String operator = take();
            expression = new XorExpression(toLogical(expression), toLogical(parseAnd()), operator);
        }
        return expression;
    }

    private Expression parseAnd() {
        Expression expression = parseNot();
        while (isKeyword("and") || isSymbol("&&")) {
            String operator = take();
            expression = new AndExpression(toLogical(expression), toLogical(parseNot()), operator);
        }
        return expression;
    }

    private Expression parseNot() {
        // Prefix not recurses into itself, so "not not x" nests twice. It binds more loosely than
        // comparisons: "not a = b" means not (a = b).
        if (isKeyword("not") || isSymbol("!")) {
            String operator = take();
            return new NotExpression(toLogical(parseNot()), operator);
        }
        return parseEquality();
    }

    private Expression parseEquality() {
        Expression expression = parseRelational();
        while (isSymbol("=") || isSymbol("==") || isSymbol("!=") || isSymbol("<>")) {
            String operator = take();
            Expression right = parseRelational();
            // "=" and "==" both start with "=" and build EqualTo; "!=" and "<>" build NotEqualTo.
            // Neither side is coerced.
            expression = operator.startsWith("=") ? new EqualToExpression(expression, right, operator)
                    : new NotEqualToExpression(expression, right, operator);
        }
        return expression;
    }

    private Expression parseRelational() {
        Expression expression = parseAdditive();
        while (isSymbol("<") || isSymbol("<=") || isSymbol(">") || isSymbol(">=")) {
            String operator = take();
            Expression right = parseAdditive();
            // The comparisons are untyped and chain from the left: "a < b < c" compares the result
            // of a < b with c.
            if (operator.equals("<")) {
                expression = new UntypedLessThanExpression(expression, right);
            } else if (operator.equals("<=")) {
                expression = new UntypedLessThanOrEqualToExpression(expression, right);
            } else if (operator.equals(">")) {
                expression = new UntypedGreaterThanExpression(expression, right);
            } else {
                expression = new UntypedGreaterThanOrEqualToExpression(expression, right);
            }
        }
        return expression;
    }

    private Expression parseAdditive() {
        Expression expression = parseMultiplicative();
        while (isSymbol("+") || isSymbol("-")) {
            String operator = take();
            Expression right = parseMultiplicative();
            // Only "+" stays untyped with uncoerced operands; "-" coerces both sides to
            // arithmetic.
            expression = operator.equals("+") ? new UntypedAdditionExpression(expression, right)
                    : new SubtractionExpression(toArithmetic(expression), toArithmetic(right));
        }
        return expression;
    }

    private Expression parseMultiplicative() {
        Expression expression = parsePower();
        while (isSymbol("*") || isSymbol("/") || isSymbol("%")) {
            String operator = take();
            // All three operators coerce both sides, the left one before the right operand is
            // parsed.
            ArithmeticExpression left = toArithmetic(expression);
            ArithmeticExpression right = toArithmetic(parsePower());
            if (operator.equals("*")) {
                expression = new MultiplicationExpression(left, right);
            } else if (operator.equals("/")) {
                expression = new DivisionExpression(left, right);
            } else {
                expression = new ModulusExpression(left, right);
            }
        }
        return expression;
    }

    private Expression parsePower() {
        Expression expression = parseInterval();
        // Recursing on the right makes ** group right to left: "2 ** 3 ** 2" is 2 ** (3 ** 2). An
        // if rather than a loop is enough because the recursion takes any further ** itself.
        if (isSymbol("**")) {
            next();
            return new ExponentialExpression(toArithmetic(expression), toArithmetic(parsePower()));
        }
        return expression;
    }

    private Expression parseInterval() {
        Expression expression = parseUnary();
        // A unit word directly after an operand makes an interval, e.g. "5 minutes". The amount
        // comes from parseUnary, so "-2 hours" has amount -2, and "(n) days" takes any
        // parenthesised amount.
        if (type == IDENTIFIER && UNITS.contains(token.toLowerCase())) {
            return new LiteralIntervalExpression(toArithmetic(expression), take());
        }
        return expression;
    }

    private Expression parseUnary() {
        if (isSymbol("-") || isSymbol("+")) {
            String operator = take();
            Expression operand = parseUnary();
            // For "--3" the inner call already folds to the literal -3, and the outer call gives
            // value 3 with source "--3". "+3" is not folded and becomes a
            // PositiveQuantityExpression.
            if (operator.equals("-") && operand instanceof LiteralNumberExpression) {
                // A negative number is one literal, so -3 prints back as written.
                Number value = ((LiteralNumberExpression) operand).evaluateToNumber(null);
                return new LiteralNumberExpression(NumericOperators.lookup(value).negative(), "-" + operand.getSourceString());
            }
            return operator.equals("-") ? new NegativeQuantityExpression(toArithmetic(operand))
                    : new PositiveQuantityExpression(toArithmetic(operand));
        }
        return parsePostfix();
    }

    private Expression parsePostfix() {
        Expression expression = parsePrimary();
        while (true) {
            // Property and index suffixes chain in any order, e.g. "a.b[0].c".
            if (isSymbol(".")) {
                next();
                // Any identifier may follow the dot, keywords included, so "a.and" is a property
                // access.
                if (type != IDENTIFIER) {
                    throw unexpected();
                }
                expression = new PropertyAccessExpression(expression, take());
            } else if (isSymbol("[")) {
                next();
                // The index is a full list, so "m[1, 2]" indexes with a pair.
                Expression index = parseList();
                expect("]");
                expression = new ArrayAccessExpression(expression, index);
            } else {
                return expression;
            }
        }
    }

    private Expression parsePrimary() {
        // Saved before the name is consumed so an unknown function is reported at the start of its
        // name.
        int start = position;
        if (type == NUMBER) {
            String number = take();
            // Only digits make an integer: "12" becomes Long 12, while "1.5" and "2e3" become
            // Doubles. The raw token is kept as the source string.
            boolean integer = number.indexOf('.') < 0 && number.indexOf('e') < 0 && number.indexOf('E') < 0;
            return new LiteralNumberExpression(integer ? (Number) Long.valueOf(number) : Double.valueOf(number), number);
        }
        if (type == STRING) {
            String string = take();
            // The value loses its quotes and escapes; the node keeps the raw quoted token as its
            // source.
            return new LiteralStringExpression(unquote(string), string);
        }
        if (type == VARIABLE || isSymbol("?")) {
            // The whole token is kept as the name, so a ${...} variable keeps its "${" and "}".
            return new UntypedVariableExpression(take());
        }
        // Keywords in this position drop through to the final error, e.g. "and" at the start of
        // the text.
        if (type == IDENTIFIER && !KEYWORDS.contains(token.toLowerCase())) {
            String word = take();
            // A "(" after any non-keyword identifier makes it a call, checked before the true,
            // false and null cases.
            if (isSymbol("(")) {
                return parseCall(word, start);
            }
            if (type == STRING && (word.equalsIgnoreCase("date") || word.equalsIgnoreCase("timestamp"))) {
                // The recursive call reads the string literal that follows, as in date '...'.
                // Another identifier followed by a string stays a variable, and the leftover
                // string then fails the end-of-text check.
                return new LiteralMomentExpression(word, parsePrimary());
            }
            if (word.equalsIgnoreCase("true")) {
                // The exact lower-case spelling reuses the shared constant; another spelling such
                // as "TRUE" gets its own literal that keeps it.
                return word.equals("true") ? LiteralLogicalExpression.TRUE : new LiteralLogicalExpression(true, word);
            }
            if (word.equalsIgnoreCase("false")) {
                return word.equals("false") ? LiteralLogicalExpression.FALSE : new LiteralLogicalExpression(false, word);
            }
            if (word.equalsIgnoreCase("null")) {
                return new UntypedNullExpression();
            }
            return new UntypedVariableExpression(word);
        }
        if (isSymbol("(")) {
            next();
            Expression expression = parseList();
            expect(")");
            // The group is kept as its own node around the inner expression; "(a, b)" wraps a
            // pair.
            return new QuantityExpression(expression);
        }
        throw unexpected();
    }

    private Expression parseCall(String name, int start) {
        // Loading Enterprise registers the expression functions.
        Enterprise.init();
        List<Method> methods = Functions.get(name);
        if (methods.isEmpty()) {
            // Functions.get gives the methods registered under this name; none means the name
            // cannot be called.
            throw error("unknown function " + name, start);
        }
        next();
        // "f()" keeps this empty array. A single pair from parseList is split into its
        // expressions; any other expression is the one argument.
        Expression[] arguments = new Expression[0];
        if (!isSymbol(")")) {
            Expression expression = parseList();
            arguments = expression instanceof ExpressionPair ? ((ExpressionPair) expression).getExpressions()
                    : new Expression[]{expression};
        }
        expect(")");
        return new FunctionCallExpression(name, methods, arguments);
    }

    private static LogicalExpression toLogical(Expression expression) {
        // Wrapping only what is not already of the wanted type avoids stacking coercions.
        return expression instanceof LogicalExpression ? (LogicalExpression) expression
                : new LogicalCoercionExpression(expression);
    }

    private static ArithmeticExpression toArithmetic(Expression expression) {
        return expression instanceof ArithmeticExpression ? (ArithmeticExpression) expression
                : new ArithmeticCoercionExpression(expression);
    }

    private static String unquote(String string) {
        StringBuilder sb = new StringBuilder();
        // Skips the first and last character, the quotes. A backslash is always followed by a
        // character inside the quotes, because the lexer steps over the character after each
        // backslash and so never ends the string on an escaped quote.
        for (int i = 1; i < string.length() - 1; i++) {
            char c = string.charAt(i);
            if (c == '\\') {
                c = string.charAt(++i);
                // Only n, t and r become control characters; any other escaped character stands
                // for itself, so 'it\'s' gives it's and "\\" gives one backslash.
                c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private boolean isSymbol(String symbol) {
        return type == SYMBOL && token.equals(symbol);
    }

    private boolean isKeyword(String keyword) {
        // Keywords match in any case; symbols must match exactly.
        return type == IDENTIFIER && token.equalsIgnoreCase(keyword);
    }

    private String take() {
        String taken = token;
        next();
        return taken;
    }

    private void expect(String symbol) {
        if (!isSymbol(symbol)) {
            // At EOF the message names the missing symbol, e.g. "missing ')'"; any other token is
            // reported as unexpected.
            throw type == EOF ? error("missing '" + symbol + "'", position) : unexpected();
        }
        next();
    }

    private DataException unexpected() {
        return error(type == EOF ? "unexpected end of expression" : "unexpected '" + token + "'", position);
    }

    private DataException error(String message, int at) {
        // The message carries the position, and the exception also records the expression text and
        // the position as separate values.
        return new DataException(message + " at position " + at).set("expression", text).set("position", at);
    }

    /**
     * Reads the next token into type and token, from position to end.
     */
    private void next() {
        int length = text.length();
        // position moves past whitespace to the token start, and end then grows over the token;
        // whitespace only separates tokens.
        position = end;
        while (position < length && Character.isWhitespace(text.charAt(position))) {
            position++;
        }
        end = position;
        // At EOF position equals the text length, so end-of-text errors report the length.
        if (end == length) {
            type = EOF;
            token = "";
            return;
        }
        char c = text.charAt(end);
        if (Character.isDigit(c)) {
            type = NUMBER;
            end = skipDigits(end);
            // A fraction is taken only when a digit follows the dot, so "1.foo" lexes as 1
            // followed by the symbol "." and parses as a property access.
            if (end + 1 < length && text.charAt(end) == '.' && Character.isDigit(text.charAt(end + 1))) {
                end = skipDigits(end + 1);
            }
            if (end < length && (text.charAt(end) == 'e' || text.charAt(end) == 'E')) {
                // The exponent may carry a sign but is taken only when a digit follows: "2e-3" is
                // one number, while in "2e" the number ends before the e.
                int exponent = end + 1 < length && "+-".indexOf(text.charAt(end + 1)) >= 0 ? end + 2 : end + 1;
                if (exponent < length && Character.isDigit(text.charAt(exponent))) {
                    end = skipDigits(exponent);
                }
            }
        } else if (c == '"' || c == '\'') {
            type = STRING;
            end++;
            // The scan looks for the same kind of quote that opened the string, jumping two
            // characters after a backslash; running off the end reports the string's start.
            while (end < length && text.charAt(end) != c) {
                end += text.charAt(end) == '\\' ? 2 : 1;
            }
            if (end >= length) {
                throw error("unterminated string", position);
            }
            end++;
        } else if (text.startsWith("${", end)) {
            type = VARIABLE;
            // The variable ends at the first '}', so braces do not nest; indexOf returning -1
            // gives end 0 when none is found.
            end = text.indexOf('}', end) + 1;
            if (end == 0) {
                throw error("unterminated variable", position);
            }
        } else if (Character.isJavaIdentifierStart(c)) {
            // This comes after the ${ check because '$' is also a Java identifier start. Keywords,
            // unit words, true, false and null all lex as identifiers here.
            type = IDENTIFIER;
            while (end < length && Character.isJavaIdentifierPart(text.charAt(end))) {
                end++;
            }
        } else {
            type = SYMBOL;
            // If no entry matches, end stays at position and the error names the single character,
            // e.g. "#".
            for (String symbol : SYMBOLS) {
                if (text.startsWith(symbol, end)) {
                    end += symbol.length();
                    break;
                }
            }
            if (end == position) {
                throw error("unexpected '" + c + "'", position);
            }
        }
        token = text.substring(position, end);
    }

    private int skipDigits(int index) {
        // Returns the index of the first non-digit at or after index, or the text length.
        while (index < text.length() && Character.isDigit(text.charAt(index))) {
            index++;
        }
        return index;
    }

}
