/*
 * Connects a BSL process under debug to a debug server by exchanging protobuf messages through a
 * mailbox, answering the server's commands and reporting stops. attachNewInstance builds the agent
 * and registers its inner Debugger with the process. connect then starts the mailbox, sends an
 * attach message and keeps dispatching incoming messages until a start message arrives. The
 * process calls the inner Debugger on breakpoint hits, finished steps, method entries and raised
 * exceptions. A stop reports the current frames, then blocks the calling thread, dispatching
 * commands until a resume or step lets the process run. Breakpoint conditions and exception
 * filters live in fields shared by the command handlers and these callbacks.
 */
package com.e1c.g5rt.debugger.agent;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.core.debug.BreakpointInfo;
import com.e1c.g5rt.core.debug.BreakpointState;
import com.e1c.g5rt.core.debug.DebugState;
import com.e1c.g5rt.core.debug.ExceptionInfo;
import com.e1c.g5rt.core.debug.ExpressionCompilationException;
import com.e1c.g5rt.core.debug.ExpressionEvaluationException;
import com.e1c.g5rt.core.debug.ExpressionException;
import com.e1c.g5rt.core.debug.IDebugStackFrame;
import com.e1c.g5rt.core.debug.IDebugger;
import com.e1c.g5rt.core.debug.IProcessUnderDebug;
import com.e1c.g5rt.core.debug.IRemoteCallerInfo;
import com.e1c.g5rt.core.debug.IStackObjectInfo;
import com.e1c.g5rt.core.debug.ProcessException;
import com.e1c.g5rt.core.debug.VariableInfoFilter;
import com.e1c.g5rt.core.lang.LangAlias;
import com.e1c.g5rt.debugger.agent.internal.LocalChannelMailbox;
import com.e1c.g5rt.debugger.agent.internal.Mailbox;
import com.e1c.g5rt.debugger.core.Protocol;
import com.e1c.g5rt.utils.common.G5Preconditions;
import com.google.protobuf.TextFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * Instances come only from attachNewInstance because the constructor is private. The fields are
 * plain and unsynchronized, and they are read and written both by command handlers and by process
 * callbacks.
 */
public final class DebugAgent {

    /** Logger. */
    private static final Logger LOGGER = AgentLoggerFactory.getLogger();

    /** Разделитель для формирования ключа точки останова. */
    private static final String SEPARATOR = "@"; //$NON-NLS-1$

    /** Identifier of debug session. */
    private final String sessionId;
    /** Отлаживаемый бсл-процесс. */
    private final IProcessUnderDebug managedProcess;
    /** Дебаггер для работы с БСЛ-процессом. */
    private final Debugger debugger = new Debugger();
    /** Канал общения с debug server. */
    private final Mailbox mailbox;
    /** Имя экземпляра отладочного агента. */
    private final String debugTargetName;
    /** Текущие точки останова.
     *  Ключ - ключ сформированный по имени модуля + разделитель + номер строки.
     *  См. {@link #createBreakpointKey(String, int)}.
     *  Значение - условие точки останова. */
    private final Map<String, String> breakpoints = new HashMap<>();
    /** Текущие фильтры обработки исключений. */
    private final Set<ExceptionFilter> exceptionFilters = new HashSet<>();

    /**
     * Created with the random agent id from attachNewInstance and used to build every message this
     * class sends.
     */
    private final ProtoMessageBuilder builder;
    /** Запущен ли агент. */
    private boolean running = false;
    /** Ожидание получения сообщения запуска. Если агент подключился, надо ждать
     *  this#Start, прежде чем возобновить выполнение. */
    private boolean waitingForStart = false;

    /**
     * Создает и подключает новый агент.
     *
     * @param debugServerAddress адрес debug server
     * @param sessionId идентификатор сессии отладки
     * @param managedProcess управляемый бсл-процесс
     * @param debugTargetName имя реализации агента
     * @return новый агент
     */
    public static DebugAgent attachNewInstance(String debugServerAddress, String sessionId, IProcessUnderDebug managedProcess,
                                               String debugTargetName) {
        // All four arguments are checked before an id or a mailbox is created, so a rejected
        // argument leaves nothing behind.
        G5Preconditions.checkArgumentNotNull(managedProcess);
        G5Preconditions.checkIsNotNullOrEmpty(debugServerAddress);
        G5Preconditions.checkIsNotNullOrEmpty(sessionId);
        G5Preconditions.checkIsNotNullOrEmpty(debugTargetName);

        // The same fresh random id is given to the mailbox and, through the constructor, to the
        // message builder.
        String agentId = UUID.randomUUID().toString();
        Mailbox mailbox = new LocalChannelMailbox(debugServerAddress, agentId);

        DebugAgent agent = new DebugAgent(managedProcess, agentId, mailbox, debugTargetName, sessionId);
        // Registering the inner Debugger makes the process report breakpoint hits, steps,
        // exceptions, method entries and process start and exit to this agent.
        managedProcess.beginDebug(agent.getDebugger());
        LOGGER.debug("Debug agent {} was attached to BSL process.", debugTargetName); //$NON-NLS-1$

        return agent;
    }

    /**
     * Returns true for null, empty or all-whitespace text. For example, " \t" gives true and " a"
     * gives false. execEvaluate uses it to reject empty expressions. The length is assigned inside
     * the condition only after cs is known to be non-null.
     */
    public static boolean isBlank(final CharSequence cs) {
        final int strLen;
        if (cs == null || (strLen = cs.length()) == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private DebugAgent(IProcessUnderDebug managedProcess, String agentId, Mailbox mailbox, String debugTargetName, String sessionId) {
        this.mailbox = mailbox;
        this.managedProcess = managedProcess;
        this.debugTargetName = debugTargetName;
        this.builder = new ProtoMessageBuilder(agentId);
        this.sessionId = sessionId;
    }

    /**
     * Подключение отладочного агента к debug server.
     */
    public void connect() {
        // Throws if the agent is already running, so connect cannot be called again without a
        // disconnect in between.
        checkIsRunning();

        // Breakpoints and exception filters from an earlier connection are dropped, so a reconnect
        // starts with empty state.
        breakpoints.clear();
        exceptionFilters.clear();

        running = true;

        LOGGER.debug("Starting debug agent {} mailbox.", debugTargetName); //$NON-NLS-1$
        mailbox.start();
        LOGGER.debug("Debug agent {} mailbox was started.", debugTargetName); //$NON-NLS-1$

        // The attach message goes out first. waitingForStart is then set, so connect blocks in
        // waitForStart until a START message clears the flag, or until SESSIONCLOSED calls
        // disconnect, which also clears it. Messages already queued after that are drained without
        // blocking.
        send(builder.buildDebugAgentAttach(sessionId));
        waitingForStart = true;
        waitForStart();
        dispatchAvailableMessages();
    }

    /**
     * Отключение отладочного агента от debug server.
     */
    public void disconnect() {
        // Does nothing when not running, so a second call, or a call after SESSIONCLOSED has
        // already disconnected, is harmless. Clearing waitingForStart also ends the waitForStart
        // loop when disconnect runs from inside it.
        if (running) {
            LOGGER.debug("Stopping debug agent {} mailbox.", debugTargetName); //$NON-NLS-1$
            mailbox.stop();
            LOGGER.debug("Debug agent {} mailbox was stopped.", debugTargetName); //$NON-NLS-1$

            running = false;
            waitingForStart = false;
        }
    }

    /**
     * Возвращает дебаггер.
     */
    private IDebugger getDebugger() {
        return debugger;
    }

    private void checkIsRunning() {
        if (running) {
            LOGGER.error("Debug agent already connected."); //$NON-NLS-1$
            throw new IllegalStateException("Debug agent already connected."); //$NON-NLS-1$
        }
    }

    /** Генерирует ключ точки останова. */
    private static String createBreakpointKey(String module, int lineNumber) {
        return String.format("%s%s%d", module, SEPARATOR, lineNumber);
    }

    private static String extractModule(String key) {
        // Returns the text before the first separator. For example, "Main@12" gives "Main".
        return key.split(SEPARATOR)[0];
    }

    /**
     * Each payload kind goes to one handler, and kinds without a case are only logged. This is
     * called both from the blocking loops (waitForStart, waitForResume) and from the non-blocking
     * drain.
     */
    private void dispatch(Protocol.Message message) {
        LOGGER.debug("Input: {}", printNoEscape(message));
        switch (message.getPayloadCase()) {
            case START:
                execStart(message.getStart());
                break;
            case RESUME:
                execResume();
                break;
            case STEPIN:
                execStepIn();
                break;
            case STEPOVER:
                execStepOver();
                break;
            case STEPOUT:
                execStepOut();
                break;
            case EVALUATE:
                execEvaluate(message.getEvaluate());
                break;
            case EXECUTE:
                execExecute(message.getExecute());
                break;
            case GETVARIABLEINFO:
                execGetVariableInfo(message.getGetVariableInfo());
                break;
            case SETBREAKPOINTS:
                execSetBreakpoints(message.getSetBreakpoints());
                break;
            case CLEARBREAKPOINTS:
                execClearBreakpoints(message.getClearBreakpoints());
                break;
            case SETEXCEPTIONFILTER:
                execSetExceptionFilter(message.getSetExceptionFilter());
                break;
            case UNSETEXCEPTIONFILTER:
                execUnsetExceptionFilter(message.getUnsetExceptionFilter());
                break;
            case CLEAREXCEPTIONFILTERS:
                execClearExceptionFilters();
                break;
            case SESSIONCLOSED:
                execDetach();
                break;
            default:
                LOGGER.warn("No handlers for command: {}", message);
        }
    }

    private void dispatchAvailableMessages() {
        // Drains without blocking. A null from poll is skipped and the loop re-checks isEmpty.
        while (!mailbox.isEmpty()) {
            Protocol.Message message = mailbox.poll();
            if (message != null) {
                dispatch(message);
            }
        }
    }

    private void dispatchNextMessage() {
        // Unlike dispatchAvailableMessages, this does not check isEmpty first and dispatches
        // whatever take returns. The wait loops rely on it to get their next command.
        dispatch(mailbox.take());
    }

    private void execClearBreakpoints(Protocol.ClearBreakpoints message) {
        // Clears the module in the process, then drops every stored key whose module part matches.
        // For example, clearing "Main" removes "Main@12" and "Main@40" but keeps "Other@12".
        managedProcess.clearBreakpoints(message.getModuleId());
        breakpoints.keySet().removeIf(key -> extractModule(key).equals(message.getModuleId()));
    }

    private void execClearExceptionFilters() {
        exceptionFilters.clear();
    }

    private void execDetach() {
        managedProcess.endDebug();
        LOGGER.debug("Debug agent {} was detached from BSL process.", debugTargetName); //$NON-NLS-1$
        disconnect();
    }

    private void execEvaluate(Protocol.Evaluate message) {
        // Evaluation needs a stopped process. Otherwise a failure reply with the current frames is
        // sent and nothing is evaluated.
        if (!managedProcess.isStopped()) {
            send(builder.buildEvaluationFailed(
                    message.getRequestId(),
                    IMessageList.Messages.bad_condition_for_evaluation(),
                    managedProcess.getFrames()));
            return;
        }

        try {
            // A blank expression is raised as IllegalArgumentException so that it takes the same
            // reply path as the catch below.
            if (isBlank(message.getExpression())) {
                throw new IllegalArgumentException(IMessageList.Messages.bad_params_for_evaluation(
                        message.getExpression(), message.getFrameId()));
            }
            // The raw result is passed back to getPresentation with the same expression and frame
            // to produce the text the server receives.
            Object result = managedProcess.evaluate(message.getExpression(), message.getFrameId());
            send(builder.buildEvaluated(
                    message.getRequestId(),
                    managedProcess.getPresentation(message.getExpression(), result,
                            message.getFrameId()),
                    managedProcess.getFrames()));
        } catch (ExpressionCompilationException | ExpressionEvaluationException e) {
            // For compilation and evaluation errors, the message of the wrapped cause is sent
            // rather than the wrapper's own message.
            String errMsg = e.getCause().getMessage();
            LOGGER.debug("ExpressionCompilationException | ExpressionEvaluationException cause: {}", errMsg);
            send(builder.buildEvaluationFailed(
                    message.getRequestId(), errMsg, managedProcess.getFrames()));
        } catch (IllegalArgumentException e) {
            String errMsg = e.getMessage();
            // Indicates improper message from server
            LOGGER.warn("IllegalArgumentException msg: {}", errMsg);
            send(builder.buildEvaluationFailed(
                    message.getRequestId(), errMsg, managedProcess.getFrames()));
        } catch (Exception e) {
            // A null message becomes an empty string for the log only. The server gets just the
            // generic unexpected-error text.
            String msg = e.getMessage() != null ? e.getMessage() : ""; //$NON-NLS-1$
            LOGGER.error("Error evaluating {}\r{}", message.getExpression(), msg); //$NON-NLS-1$
            LOGGER.error("Exception occurred", e);
            send(builder.buildEvaluationFailed(message.getRequestId(),
                    IMessageList.Messages.unexpected_error(), managedProcess.getFrames()));
        }
    }

    private void execGetVariableInfo(Protocol.GetVariableInfo message) {
        // Variable info, like evaluation, is only read from a stopped process. The failure reply
        // carries the requested object id.
        if (!managedProcess.isStopped()) {
            send(builder.buildGetVariableInfoReceiveFailed(
                    message.getRequestId(),
                    message.getObjectId(),
                    IMessageList.Messages.bad_condition_for_getVariableInfo()));
            return;
        }
        try {
            // An unsupported filter throws IllegalStateException, which the catch below reports as
            // an unexpected error. The start and count values are passed on unchanged.
            VariableInfoFilter filter = buildFilter(message.getFilter());
            Collection<IStackObjectInfo> result = managedProcess.getStackObjectInfo(
                    message.getObjectId(),
                    filter,
                    message.getStart(),
                    message.getCount());
            send(builder.buildGetVariableInfoReceived(
                    message.getRequestId(),
                    message.getObjectId(),
                    result));
        } catch (Exception e) {
            String msg = e.getMessage() != null ? e.getMessage() : ""; //$NON-NLS-1$
            LOGGER.error("Error exec VariableInfo {}\r{}", message.getObjectId(), msg); //$NON-NLS-1$
            LOGGER.error("Exception occurred", e);
            send(builder.buildGetVariableInfoReceiveFailed(message.getRequestId(),
                    message.getObjectId(),
                    IMessageList.Messages.unexpected_error()));
        }
    }

    /**
     * "" maps to NONE, and "indexed" or "named" in any letter case map to INDEXED or NAMED (for
     * example, "Named" gives NAMED). Any other text, including null, throws, because each
     * comparison is false for null.
     */
    private VariableInfoFilter buildFilter(@Nullable String filter) {
        if ("".equals(filter)) {
            return VariableInfoFilter.NONE;
        }
        if ("indexed".equalsIgnoreCase(filter)) {
            return VariableInfoFilter.INDEXED;
        }
        if ("named".equalsIgnoreCase(filter)) {
            return VariableInfoFilter.NAMED;
        }
        throw new IllegalStateException("Unsupported filter type for StackObjectInfo");
    }

    private void execExecute(Protocol.Execute message) {
        // When the process is not stopped, the failure reply carries an empty frame list instead
        // of the current frames.
        if (!managedProcess.isStopped()) {
            send(builder.buildExecutionFailed(
                    message.getRequestId(),
                    IMessageList.Messages.bad_condition_for_execution(),
                    new ArrayList<>(0)));
            return;
        }

        try {
            IStackObjectInfo info = managedProcess.setValue(
                    message.getFrameId(),
                    message.getParentVariableId(),
                    message.getVariableName(),
                    message.getIsIndex(),
                    message.getValue());
            // A null result from setValue is reported as a failure with an empty message.
            if (info != null) {
                send(builder.buildExecuted(message.getRequestId(), managedProcess.getFrames(), info));
            } else {
                send(builder.buildExecutionFailed(message.getRequestId(), "", managedProcess.getFrames()));
            }
        } catch (ExpressionCompilationException | ExpressionEvaluationException e) {
            send(builder.buildExecutionFailed(message.getRequestId(),
                    e.getCause().getMessage(), managedProcess.getFrames()));
        } catch (Exception e) {
            String msg = e.getMessage() != null ? e.getMessage() : ""; //$NON-NLS-1$
            LOGGER.error("Error on variable change on frame [{}] {}\r{}", //$NON-NLS-1$
                    message.getFrameId(), message.getVariableName(), msg);
            LOGGER.error("Exception occurred", e);
            send(builder.buildExecutionFailed(message.getRequestId(),
                    IMessageList.Messages.unexpected_error(), managedProcess.getFrames()));
        }
    }

    private void execSetBreakpoints(Protocol.SetBreakpoints setBreakpoints) {
        // One answer per requested breakpoint, in request order. The state is SET when the process
        // accepted the breakpoint and DISABLED when it did not.
        BreakpointInfo[] answers = new BreakpointInfo[setBreakpoints.getBreakpointsCount()];

        // Установку вызываем по имени и по номеру строки. На их основе устанавливаем точку.
        for (int i = 0; i < answers.length; i++) {
            Protocol.Breakpoint message = setBreakpoints.getBreakpoints(i);
            answers[i] = new BreakpointInfo(message.getModuleId(), message.getLineNumber(),
                    managedProcess.setBreakpoint(message.getModuleId(), message.getLineNumber()) ?
                            BreakpointState.SET : BreakpointState.DISABLED,
                    message.getCondition());

            // The condition is recorded even when the process refused the breakpoint. A repeated
            // module and line overwrites the older condition. Keys are never removed here, only by
            // execClearBreakpoints or connect.
            String key = createBreakpointKey(message.getModuleId(), message.getLineNumber());
            breakpoints.put(key, message.getCondition());
        }

        send(builder.buildBreakpointsAnswer(setBreakpoints.getRequestId(), answers));
    }

    private void execSetExceptionFilter(Protocol.SetExceptionFilter message) {
        // Filter kinds other than Unhandled and Raised are ignored.
        if (message.getKind() == Protocol.FilterKind.Unhandled) {
            exceptionFilters.add(ExceptionFilter.unhandled(message.getFilter()));
        } else if (message.getKind() == Protocol.FilterKind.Raised) {
            exceptionFilters.add(ExceptionFilter.raised(message.getFilter()));
        }
    }

    private void execStart(Protocol.DebugTargetsStartOptions message) {
        // A START received when not waiting is ignored, so only the first START after connect
        // applies its options.
        if (waitingForStart) {
            if (message.getStopOnEntry()) {
                // Sets the inner Debugger's one-shot flag, so the next method invocation stops
                // with reason Entry.
                debugger.scheduleStopOnEntry();
            }
            Protocol.DebugTargetsStartOptions.LangAlias langAlias = message.getLangAlias();
            // English maps to English. Every other value maps to Russian.
            managedProcess.setLangAlias(
                    langAlias.getNumber() == Protocol.DebugTargetsStartOptions.LangAlias.English_VALUE
                            ? LangAlias.English : LangAlias.Russian);
            // Clearing the flag ends the waitForStart loop inside connect.
            waitingForStart = false;
        }
    }

    /**
     * Step and resume commands act only on a stopped process. Once the process stops reporting
     * stopped, the waitForResume loop inside stop exits and the callback that stopped it returns.
     */
    private void execStepIn() {
        if (managedProcess.isStopped()) {
            managedProcess.stepIn();
            send(builder.buildDebugTargetResumed());
        }
    }

    private void execStepOut() {
        if (managedProcess.isStopped()) {
            managedProcess.stepOut();
            send(builder.buildDebugTargetResumed());
        }
    }

    private void execStepOver() {
        if (managedProcess.isStopped()) {
            managedProcess.stepOver();
            send(builder.buildDebugTargetResumed());
        }
    }

    private void execResume() {
        if (managedProcess.isStopped()) {
            managedProcess.resume();
            send(builder.buildDebugTargetResumed());
        }
    }

    private void execUnsetExceptionFilter(Protocol.UnsetExceptionFilter message) {
        // Removal looks up the stored filter using a newly built filter of the same kind and text.
        // Unknown kinds are ignored.
        if (message.getKind() == Protocol.FilterKind.Unhandled) {
            exceptionFilters.remove(ExceptionFilter.unhandled(message.getFilter()));
        } else if (message.getKind() == Protocol.FilterKind.Raised) {
            exceptionFilters.remove(ExceptionFilter.raised(message.getFilter()));
        }
    }

    private void send(Protocol.Message msg) {
        // The guard skips formatting the whole message as text when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Sending message to debug server: message={}", printNoEscape(msg));
        }
        mailbox.send(msg);
    }

    private static String printNoEscape(Protocol.Message message) {
        // Non-ASCII characters, such as Cyrillic names, are printed as they are instead of as
        // escape sequences.
        return TextFormat.printer().escapingNonAscii(false).printToString(message);
    }

    private void stop(Protocol.DebugTargetStopped.Reason reason) {
        stop(reason, ""); //$NON-NLS-1$
    }

    /**
     * Marks the process stopped, reports the reason and frames, then blocks the calling thread
     * dispatching commands until the process is resumed, and finally drains any leftovers. Because
     * this runs inside a process callback, the BSL code does not continue until stop returns.
     */
    private void stop(Protocol.DebugTargetStopped.Reason reason, String message) {
        managedProcess.stop();
        send(builder.buildDebugTargetStopped(reason, message, managedProcess.getFrames()));
        waitForResume();
        dispatchAvailableMessages();
    }

    private void waitForResume() {
        while (managedProcess.isStopped()) {
            dispatchNextMessage();
        }
    }

    private void waitForStart() {
        while (waitingForStart) {
            dispatchNextMessage();
        }
    }

    /**
     * Receives callbacks from the process under debug. It reads the agent's breakpoint map and
     * filter set, and calls stop, which blocks until the server resumes the process.
     */
    private final class Debugger implements IDebugger {

        /**
         * Set by the stopOnEntry start option or by a remote caller that was stepping in. It is
         * cleared after the entry stop.
         */
        private boolean stopOnEntry = false;

        @Override
        public void notifyExceptionRaised(ExceptionInfo exception) {
            // With no filters, raised exceptions never stop the process, and the frames are not
            // even inspected.
            if (exceptionFilters.isEmpty()) {
                return;
            }

            // An exception counts as unhandled when no frame on the current stack can catch it.
            boolean unhandled = !exceptionCanBeHandled(exception);
            boolean shouldStop = findExceptionFilter(unhandled, exception);
            if (shouldStop) {
                stop(Protocol.DebugTargetStopped.Reason.Exception, exception.getMessage());
            }
        }

        private boolean findExceptionFilter(boolean exceptionIsUnhandled, ExceptionInfo exception) {
            // A filter applies if it is not unhandled-only or if the exception is unhandled. It
            // matches when its text is empty or contained in the exception message. For example,
            // filter "division" matches "division by zero", while an unhandled-only filter is
            // skipped for an exception some frame can catch.
            return exceptionFilters.stream()
                    .filter(filter -> !filter.isUnhandledOnly() || exceptionIsUnhandled)
                    .anyMatch(filter -> filter.getMessage().isEmpty()
                            || exception.getMessage().contains(filter.getMessage()));
        }

        private boolean exceptionCanBeHandled(ExceptionInfo exception) {
            for (IDebugStackFrame frame : managedProcess.getFrames()) {
                if (frame.exceptionCanBeCaught(exception)) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public void notifyBreakpointHit() {
            // The top frame, at index 0, gives the module and line, for example "Main@12". A hit
            // at a line with no stored key does nothing.
            IDebugStackFrame frame = managedProcess.getFrames().get(0);
            String key = createBreakpointKey(frame.getModuleInfo().getId(), frame.getLineNumber());
            if (breakpoints.containsKey(key)) {
                String condition = breakpoints.get(key);
                // With no condition the process always stops. Otherwise the condition is evaluated
                // in frame 0: true stops, false lets execution go on, and a non-boolean result or
                // a ProcessException stops with reason BreakpointException and an explanatory
                // message.
                if (condition != null && !condition.isEmpty()) {
                    try {
                        Object value = managedProcess.evaluate(condition, 0);
                        if (value instanceof Boolean) {
                            if ((Boolean) value) {
                                stop(Protocol.DebugTargetStopped.Reason.Breakpoint);
                            }
                        } else {
                            stop(Protocol.DebugTargetStopped.Reason.BreakpointException, "value is not bool"); //$NON-NLS-1$
                        }
                    } catch (ProcessException e) {
                        stop(Protocol.DebugTargetStopped.Reason.BreakpointException, e.getMessage());
                    }
                } else {
                    stop(Protocol.DebugTargetStopped.Reason.Breakpoint);
                }
            }
        }

        @Override
        public void notifyMethodInvoked(String moduleName, String methodName) {
            // The entry stop happens once. The flag is cleared only after stop returns, so later
            // method invocations run on.
            if (shouldStopOnEntry()) {
                stop(Protocol.DebugTargetStopped.Reason.Entry);
                afterStopOnEntry();
            }
        }

        @Override
        public void notifyStepFinished() {
            stop(Protocol.DebugTargetStopped.Reason.Step);
        }

        @Override
        public void notifyCommandExecuting() {
            // Drains queued server messages without blocking, so commands such as new breakpoints
            // take effect while the process keeps running.
            dispatchAvailableMessages();
        }

        @Override
        public void notifyProcessStarted(IRemoteCallerInfo remoteCaller) {
            // Stop on entry is scheduled if the start option asked for it or the remote caller was
            // stepping in, so stepping into a remote call continues in this process. The started
            // message is sent afterwards.
            if (shouldStopOnEntry(remoteCaller)) {
                scheduleStopOnEntry();
            }
            send(builder.buildDebugTargetStarted(remoteCaller));
        }

        @Override
        public void notifyProcessExited() {
            send(builder.buildDebugTargetExited());
        }

        private void scheduleStopOnEntry() {
            stopOnEntry = true;
        }

        private boolean shouldStopOnEntry() {
            // Method entries have no remote caller, so NO_CALLER stands in and only the stored
            // flag can make this true.
            return shouldStopOnEntry(IRemoteCallerInfo.NO_CALLER);
        }

        private boolean shouldStopOnEntry(IRemoteCallerInfo remoteCaller) {
            if (stopOnEntry) {
                return true;
            }

            final String remoteCallerDebugState = remoteCaller.debugState();
            G5Preconditions.checkArgumentNotNull(remoteCallerDebugState);

            // Compares the caller's state text with the enum constant's name, so only the exact
            // text "STEPPING_IN" counts.
            return DebugState.STEPPING_IN.name().equals(remoteCallerDebugState);
        }

        private void afterStopOnEntry() {
            stopOnEntry = false;
        }
    }
}
