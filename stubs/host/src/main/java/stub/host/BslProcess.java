package stub.host;

import com.e1c.g5rt.core.debug.ExceptionInfo;
import com.e1c.g5rt.core.debug.ExpressionCompilationException;
import com.e1c.g5rt.core.debug.ExpressionEvaluationException;
import com.e1c.g5rt.core.debug.IDebugStackFrame;
import com.e1c.g5rt.core.debug.IDebugger;
import com.e1c.g5rt.core.debug.IModuleInfo;
import com.e1c.g5rt.core.debug.IProcessUnderDebug;
import com.e1c.g5rt.core.debug.IRemoteCallerInfo;
import com.e1c.g5rt.core.debug.IStackObjectInfo;
import com.e1c.g5rt.core.debug.ProcessException;
import com.e1c.g5rt.core.debug.VariableInfoFilter;
import com.e1c.g5rt.core.lang.LangAlias;
import com.e1c.g5rt.core.lang.QNameInfo;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stand-in for the BSL runtime, the host that runs BSL code: a process that runs one script file as
 * one module, on the caller's thread, and tells its debugger what it does. A script knows only:
 * <pre>
 * Procedure Name() ... EndProcedure   a method; the first one is run
 * name = value        a number, "string", True/False, [a, b], {key: a}, a name or an equality a = b
 * Name()              a call of another method of the script
 * Raise value         an exception; the innermost Try ... EndTry around it goes on after EndTry
 * // comment
 * </pre>
 * Each method has its own variables. Values are presented in the language alias set last.
 */
public final class BslProcess implements IProcessUnderDebug, IModuleInfo {
    /**
     * Only procedures with empty parentheses are found here, whereas BSL procedures may declare
     * parameters; a Procedure line with parameters is not recorded, so a call of that name raises
     * "Method is not defined".
     */
    private static final Pattern METHOD = Pattern.compile("(?iU)procedure\\s+(\\w+)\\s*\\(\\s*\\)");
    private static final Pattern CALL = Pattern.compile("(?U)(\\w+)\\s*\\(\\s*\\)");
    private static final Pattern ASSIGNMENT = Pattern.compile("(?U)(\\w+)\\s*=\\s*(.+)");
    private static final Pattern RAISE = Pattern.compile("(?iU)raise\\s+(.+)");
    private static final Pattern EXPRESSION =
            Pattern.compile("\\s*(\"[^\"]*\"|[^\\s=\"]+)\\s*(?:=\\s*(\"[^\"]*\"|[^\\s=\"]+)\\s*)?");
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");
    private static final Pattern NAME = Pattern.compile("(?U)[\\p{L}_]\\w*");
    private static final Map<String, Boolean> BOOLEANS =
            Map.of("true", true, "false", false, "истина", true, "ложь", false);
    /** Presentations in the order of {@link LangAlias}. */
    private static final Map<Object, List<String>> PRESENTATIONS = Map.of(
            true, List.of("True", "Истина"), false, List.of("False", "Ложь"),
            BigDecimal.class, List.of("Number", "Число"), String.class, List.of("String", "Строка"),
            Boolean.class, List.of("Boolean", "Булево"), ArrayList.class, List.of("Array", "Массив"),
            LinkedHashMap.class, List.of("Structure", "Структура"));

    private final String id;
    private final byte[] checksum;
    private final List<String> lines;
    /** Method name to the index of its Procedure line. */
    private final Map<String, Integer> methods = new LinkedHashMap<>();
    private final Set<Integer> breakpoints = new HashSet<>();
    private final Deque<Frame> frames = new ArrayDeque<>();
    /** Values with children; a value's variable id is its index here plus one. */
    private final List<Object> references = new ArrayList<>();
    private IDebugger debugger;
    private LangAlias langAlias = LangAlias.English;
    private boolean stopped;
    /** A step ends at the next line run with no more frames than this; -1 when no step runs. */
    private int stepDepth = -1;

    public BslProcess(Path script) throws IOException {
        byte[] bytes = Files.readAllBytes(script);
        lines = List.of(new String(bytes, StandardCharsets.UTF_8).split("\\R"));
        id = script.getFileName().toString().replaceFirst("\\.[^.]*$", "");
        try {
            checksum = MessageDigest.getInstance("MD5").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        for (int i = 0; i < lines.size(); i++) {
            Matcher matcher = METHOD.matcher(lines.get(i).trim());
            if (matcher.matches()) {
                methods.put(matcher.group(1), i);
            }
        }
    }

    /** Runs the script's first method and returns when the script ends. */
    public void run(IRemoteCallerInfo caller) {
        tell(debugger -> debugger.notifyProcessStarted(caller));
        try {
            invoke(methods.keySet().iterator().next());
        } catch (Raised e) {
            // An unhandled exception ends the script.
        } finally {
            tell(IDebugger::notifyProcessExited);
        }
    }

    private void invoke(String method) {
        Integer header = methods.get(method);
        if (header == null) {
            throw raise("Method is not defined: " + method);
        }
        Frame frame = new Frame(method, header);
        frames.push(frame);
        try {
            tell(debugger -> debugger.notifyMethodInvoked(id, method));
            while (++frame.line < lines.size()) {
                String text = lines.get(frame.line).trim();
                if (text.isEmpty() || text.startsWith("//")) {
                    continue;
                }
                tell(IDebugger::notifyCommandExecuting);
                if (frames.size() <= stepDepth) {
                    tell(IDebugger::notifyStepFinished);
                } else if (breakpoints.contains(frame.line + 1)) {
                    tell(IDebugger::notifyBreakpointHit);
                }
                if (text.equalsIgnoreCase("EndProcedure")) {
                    return;
                }
                try {
                    execute(text, frame);
                } catch (Raised e) {
                    if (frame.handlers.isEmpty()) {
                        throw e;
                    }
                    frame.line = frame.handlers.pop();
                }
            }
        } finally {
            frames.pop();
        }
    }

    private void execute(String text, Frame frame) {
        Matcher matcher;
        try {
            if (text.equalsIgnoreCase("Try")) {
                frame.handlers.push(endOfTry(frame.line));
            } else if (text.equalsIgnoreCase("EndTry")) {
                frame.handlers.pop();
            } else if ((matcher = RAISE.matcher(text)).matches()) {
                throw raise(present(value(matcher.group(1), frame)));
            } else if ((matcher = CALL.matcher(text)).matches()) {
                invoke(matcher.group(1));
            } else if ((matcher = ASSIGNMENT.matcher(text)).matches()) {
                frame.locals.put(matcher.group(1), value(matcher.group(2), frame));
            } else {
                throw syntaxError(text);
            }
        } catch (ProcessException e) {
            throw raise(e.getMessage());
        }
    }

    private int endOfTry(int line) throws ProcessException {
        int depth = 0;
        for (int i = line; i < lines.size(); i++) {
            String text = lines.get(i).trim();
            if (text.equalsIgnoreCase("Try")) {
                depth++;
            } else if (text.equalsIgnoreCase("EndTry") && --depth == 0) {
                return i;
            }
        }
        throw syntaxError("Try without EndTry");
    }

    private Raised raise(String message) {
        tell(debugger -> debugger.notifyExceptionRaised(new ExceptionInfo(message)));
        return new Raised(message);
    }

    private void tell(Consumer<IDebugger> notification) {
        if (debugger != null) {
            notification.accept(debugger);
        }
    }

    private static ProcessException syntaxError(String text) {
        return new ExpressionCompilationException(new IllegalArgumentException("Syntax error: " + text));
    }

    /** An expression, or a literal of an array ([a, b]) or of a structure ({key: a}). */
    private Object value(String text, Frame frame) throws ProcessException {
        boolean named = text.startsWith("{") && text.endsWith("}");
        if (!named && !(text.startsWith("[") && text.endsWith("]"))) {
            return evaluate(text, frame);
        }
        String items = text.substring(1, text.length() - 1).trim();
        List<Object> elements = new ArrayList<>();
        Map<String, Object> fields = new LinkedHashMap<>();
        for (String item : items.isEmpty() ? new String[0] : items.split(",")) {
            if (!named) {
                elements.add(term(item.trim(), frame));
                continue;
            }
            String[] field = item.split(":", 2);
            if (field.length != 2) {
                throw syntaxError(item);
            }
            fields.put(field[0].trim(), term(field[1].trim(), frame));
        }
        return named ? fields : elements;
    }

    private Object evaluate(String expression, Frame frame) throws ProcessException {
        Matcher matcher = EXPRESSION.matcher(expression);
        if (!matcher.matches()) {
            throw syntaxError(expression);
        }
        Object left = term(matcher.group(1), frame);
        return matcher.group(2) == null ? left : left.equals(term(matcher.group(2), frame));
    }

    private Object term(String text, Frame frame) throws ProcessException {
        Boolean bool = BOOLEANS.get(text.toLowerCase(Locale.ROOT));
        if (text.length() > 1 && text.startsWith("\"") && text.endsWith("\"")) {
            return text.substring(1, text.length() - 1);
        } else if (bool != null) {
            return bool;
        } else if (NUMBER.matcher(text).matches()) {
            return new BigDecimal(text).stripTrailingZeros();
        } else if (!NAME.matcher(text).matches()) {
            throw syntaxError(text);
        } else if (!frame.locals.containsKey(text)) {
            throw new ExpressionEvaluationException(new NoSuchElementException("Variable is not defined: " + text));
        }
        return frame.locals.get(text);
    }

    private String present(Object value) {
        if (value instanceof BigDecimal number) {
            return number.toPlainString();
        }
        if (value instanceof String text) {
            return text;
        }
        return PRESENTATIONS.get(value instanceof Boolean ? value : value.getClass()).get(langAlias.ordinal());
    }

    private IStackObjectInfo info(String name, int index, Object value) {
        boolean container = value instanceof List || value instanceof Map;
        return new Info(new QNameInfo("", name), index, present(value),
                PRESENTATIONS.get(value.getClass()).get(langAlias.ordinal()), container ? reference(value) : 0,
                value instanceof Map<?, ?> fields ? fields.size() : 0,
                value instanceof List<?> elements ? elements.size() : 0);
    }

    private int reference(Object value) {
        for (int i = 0; i < references.size(); i++) {
            if (references.get(i) == value) {
                return i + 1;
            }
        }
        references.add(value);
        return references.size();
    }

    private Object referenced(int variableId) {
        return variableId > 0 && variableId <= references.size() ? references.get(variableId - 1) : null;
    }

    private Frame frame(int frameId) {
        return (Frame) getFrames().get(frameId);
    }

    @Override
    public void beginDebug(IDebugger debugger) {
        this.debugger = debugger;
    }

    @Override
    public void endDebug() {
        debugger = null;
        stopped = false;
        stepDepth = -1;
    }

    @Override
    public void setLangAlias(LangAlias langAlias) {
        this.langAlias = langAlias;
    }

    @Override
    public boolean setBreakpoint(String moduleId, int lineNumber) {
        if (!id.equals(moduleId) || lineNumber < 1 || lineNumber > lines.size()) {
            return false;
        }
        breakpoints.add(lineNumber);
        return true;
    }

    @Override
    public void clearBreakpoints(String moduleId) {
        if (id.equals(moduleId)) {
            breakpoints.clear();
        }
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }

    @Override
    public void stop() {
        stopped = true;
        stepDepth = -1;
    }

    @Override
    public void resume() {
        stopped = false;
    }

    @Override
    public void stepIn() {
        step(Integer.MAX_VALUE);
    }

    @Override
    public void stepOver() {
        step(frames.size());
    }

    @Override
    public void stepOut() {
        step(frames.size() - 1);
    }

    private void step(int depth) {
        stopped = false;
        stepDepth = depth;
    }

    @Override
    public List<IDebugStackFrame> getFrames() {
        return new ArrayList<>(frames);
    }

    @Override
    public Object evaluate(String expression, int frameId) throws ProcessException {
        return evaluate(expression, frame(frameId));
    }

    @Override
    public IStackObjectInfo getPresentation(String expression, Object value, int frameId) {
        return info(expression, 0, value);
    }

    @Override
    public Collection<IStackObjectInfo> getStackObjectInfo(int variableId, VariableInfoFilter filter, int start,
            int count) {
        Object value = referenced(variableId);
        List<IStackObjectInfo> children = new ArrayList<>();
        if (value instanceof List<?> elements && filter != VariableInfoFilter.NAMED) {
            for (int i = 0; i < elements.size(); i++) {
                children.add(info(String.valueOf(i), i, elements.get(i)));
            }
        }
        if (value instanceof Map<?, ?> fields && filter != VariableInfoFilter.INDEXED) {
            fields.forEach((key, field) -> children.add(info((String) key, 0, field)));
        }
        int from = Math.min(start, children.size());
        return children.subList(from, count > 0 ? Math.min(from + count, children.size()) : children.size());
    }

    @Override
    @SuppressWarnings("unchecked")
    public IStackObjectInfo setValue(int frameId, int parentVariableId, String variableName, boolean isIndex,
            String value) throws ProcessException {
        Frame frame = frame(frameId);
        Object newValue = value(value.trim(), frame);
        Object parent = parentVariableId == 0 ? frame.locals : referenced(parentVariableId);
        if (isIndex && parent instanceof List) {
            List<Object> elements = (List<Object>) parent;
            int index = Integer.parseInt(variableName);
            if (index < 0 || index >= elements.size()) {
                return null;
            }
            elements.set(index, newValue);
            return info(variableName, index, newValue);
        }
        if (!isIndex && parent instanceof Map && ((Map<String, Object>) parent).replace(variableName, newValue) != null) {
            return info(variableName, 0, newValue);
        }
        return null;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public QNameInfo getNameInfo() {
        return new QNameInfo("", id);
    }

    @Override
    public byte[] getChecksum() {
        return checksum.clone();
    }

    private final class Frame implements IDebugStackFrame {
        private final String method;
        private final Map<String, Object> locals = new LinkedHashMap<>();
        /** The EndTry lines of the Try blocks the frame is in, innermost first. */
        private final Deque<Integer> handlers = new ArrayDeque<>();
        private int line;

        Frame(String method, int line) {
            this.method = method;
            this.line = line;
        }

        @Override
        public IModuleInfo getModuleInfo() {
            return BslProcess.this;
        }

        @Override
        public QNameInfo getMethodNameInfo() {
            return new QNameInfo("", method);
        }

        @Override
        public int getLineNumber() {
            return line + 1;
        }

        @Override
        public List<IStackObjectInfo> getLocalVariables() {
            return locals.entrySet().stream().map(entry -> info(entry.getKey(), 0, entry.getValue()))
                    .collect(Collectors.toList());
        }

        @Override
        public boolean exceptionCanBeCaught(ExceptionInfo exception) {
            return !handlers.isEmpty();
        }
    }

    private record Info(QNameInfo getNameInfo, int getEvaluationIndex, String getValue, String getType,
            int getVariableId, int getNumberOfNamedFields, int getNumberOfIndexedElements)
            implements IStackObjectInfo {
    }

    private static final class Raised extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Raised(String message) {
            super(message, null, false, false);
        }
    }
}
