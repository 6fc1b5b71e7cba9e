/*
 * Drives a DebugAgent end to end. Each test makes a DebugServer on its own local address, and that
 * server puts every message the agent sends into the received queue. The agent and a BslProcess
 * run on a daemon host thread, while the test sends commands parsed from protobuf text format.
 * Replies are taken from the queue one at a time, each wait lasting up to five seconds, so a test
 * must expect them in exactly the order the agent sends them. Helpers build the common setups: run
 * and attachAndRun connect, run the script and disconnect, and startAtEntry and stopAt bring the
 * process to a given stopped line.
 */
package com.e1c.g5rt.debugger.agent;

import static com.e1c.g5rt.debugger.core.Protocol.Message.PayloadCase.BREAKPOINTSANSWER;
import static com.e1c.g5rt.debugger.core.Protocol.Message.PayloadCase.DEBUGAGENTATTACHED;
import static com.e1c.g5rt.debugger.core.Protocol.Message.PayloadCase.DEBUGTARGETEXITED;
import static com.e1c.g5rt.debugger.core.Protocol.Message.PayloadCase.DEBUGTARGETRESUMED;
import static com.e1c.g5rt.debugger.core.Protocol.Message.PayloadCase.DEBUGTARGETSTARTED;
import static com.e1c.g5rt.debugger.core.Protocol.Message.PayloadCase.DEBUGTARGETSTOPPED;
import static com.e1c.g5rt.debugger.core.Protocol.Message.PayloadCase.EVALUATED;
import static com.e1c.g5rt.debugger.core.Protocol.Message.PayloadCase.EXECUTED;
import static com.e1c.g5rt.debugger.core.Protocol.Message.PayloadCase.EXECUTIONFAILED;
import static com.e1c.g5rt.debugger.core.Protocol.Message.PayloadCase.VARIABLEINFORECEIVED;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.core.debug.BreakpointState;
import com.e1c.g5rt.core.debug.IRemoteCallerInfo;
import com.e1c.g5rt.core.debug.IStackObjectInfo;
import com.e1c.g5rt.core.debug.VariableInfoFilter;
import com.e1c.g5rt.debugger.core.Protocol;
import com.e1c.g5rt.debugger.core.Protocol.DebugTargetStopped.Reason;
import com.e1c.g5rt.debugger.core.Protocol.Message;
import com.google.protobuf.TextFormat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import stub.host.BslProcess;
import stub.host.DebugServer;

/**
 * Runs the agent as the example joins it: a debug server and a BSL process stand-in, the agent on
 * the process's thread. The script is src/test/resources/demo.bsl.
 */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class DebugAgentTest {
    /**
     * The path is relative to the working directory. The lines asserted below (entry at 2, Main
     * calling Helper at 8, Helper at 17, exceptions at 10 and 13) depend on this script's content.
     */
    private static final Path DEMO = Path.of("src/test/resources/demo.bsl");
    /**
     * A static counter shared by all instances, so each test's server gets a new address, for
     * example test-server-1, then test-server-2, and no two servers in one run share an address.
     */
    private static final AtomicInteger SERVERS = new AtomicInteger();

    private final String address = "test-server-" + SERVERS.incrementAndGet();
    /**
     * Filled on the server's side through the callback below and drained in order by expect. It is
     * unbounded, so unread replies pile up instead of blocking the server.
     */
    private final BlockingQueue<Message> received = new LinkedBlockingQueue<>();
    /**
     * Built anew for each test, because JUnit makes a new instance per test method by default.
     */
    private final DebugServer server = new DebugServer(address, received::add);
    private BslProcess process;
    private DebugAgent agent;
    private Thread host;

    @AfterEach
    void closeServer() {
        // Runs after every test, failed ones included. In
        // sessionClosedEndsDebuggingAndALaterConnectWaitsForStartAgain, closing the server lets a
        // connect that is still waiting return.
        server.close();
    }

    @Test
    void attachChecksItsArgumentsAndRegistersTheDebugger() throws Exception {
        BslProcess other = new BslProcess(DEMO);
        // other is never attached. It only gives these calls a valid process, so each call has
        // exactly one null or empty argument.
        assertThrows(IllegalArgumentException.class, () -> DebugAgent.attachNewInstance(address, "s", null, "t"));
        assertThrows(IllegalArgumentException.class, () -> DebugAgent.attachNewInstance("", "s", other, "t"));
        assertThrows(IllegalArgumentException.class, () -> DebugAgent.attachNewInstance(address, "", other, "t"));
        assertThrows(IllegalArgumentException.class, () -> DebugAgent.attachNewInstance(address, "s", other, ""));
        run(IRemoteCallerInfo.NO_CALLER);
        send("start {}");
        Message started = expect(DEBUGTARGETSTARTED);
        // The agent stamps its own id as sender, and that id matches the id it reports in the
        // started message.
        assertEquals(started.getSenderId(), started.getDebugTargetStarted().getAgentId());
        expect(DEBUGTARGETEXITED);
    }

    @Test
    void connectAnnouncesTheAgentAndWaitsForItsStart() throws Exception {
        // run returns only once the agent has announced itself, so the server can already reach
        // the agent when commands are sent.
        Message attached = run(IRemoteCallerInfo.NO_CALLER);
        String agentId = attached.getSenderId();
        assertEquals(agentId, attached.getDebugAgentAttached().getAgentId());
        assertEquals("session", attached.getDebugAgentAttached().getSessionId());
        assertEquals(Protocol.DebugAgentType.Server, attached.getDebugAgentAttached().getType());
        // This start names another agent as its destination and must be ignored. The
        // setBreakpoints, which names none, is still answered before the start. The host thread
        // being alive shows that connect is still waiting.
        send("destinationId: \"other\" start { stopOnEntry: true }",
                "setBreakpoints { breakpoints { moduleId: \"demo\" lineNumber: 8 } }");
        expect(BREAKPOINTSANSWER);
        assertTrue(host.isAlive());
        // A second connect while the first one is still waiting for start must fail.
        assertThrows(IllegalStateException.class, agent::connect);
        // This start is addressed to the agent's own id, so connect returns and the script runs.
        send("destinationId: \"" + agentId + "\" start { langAlias: Russian }");
        expect(DEBUGTARGETSTARTED);
        Protocol.StackFrame frame = stopped(Reason.Breakpoint, 8).getCallStack().getFrame(0);
        assertEquals("Ложь", frame.getVariable(1).getValue());
    }

    @Test
    void sessionClosedEndsDebuggingAndALaterConnectWaitsForStartAgain() throws Exception {
        startAtEntry();
        send("sessionClosed {}");
        // After sessionClosed the script runs on without stopping, and disconnect returns, so the
        // host thread ends.
        host.join(5000);
        assertFalse(host.isAlive());
        Thread again = host(agent::connect);
        expect(DEBUGAGENTATTACHED);
        // After announcing itself again, the agent sends nothing more until a new start arrives.
        assertNull(received.poll(200, TimeUnit.MILLISECONDS));
        assertTrue(again.isAlive());
        // Closing the server is what lets the waiting connect return.
        server.close();
        again.join(5000);
        assertFalse(again.isAlive());
    }

    @Test
    void disconnectEndsWhileTheMailboxIsFull() throws Exception {
        process = new BslProcess(DEMO);
        agent = DebugAgent.attachNewInstance(address, "session", process, "test");
        // The barrier is used twice. The first await tells the test that connect has returned. The
        // second holds the host until the flood of commands has been sent.
        CyclicBarrier connected = new CyclicBarrier(2);
        host = host(() -> {
            agent.connect();
            try {
                connected.await();
                connected.await();
            } catch (Exception e) {
                // Runnable cannot throw the barrier's checked exceptions, so they are wrapped.
                throw new IllegalStateException(e);
            }
            agent.disconnect();
        });
        expect(DEBUGAGENTATTACHED);
        send("start {}");
        connected.await();
        // With connect returned and the process never run, nothing reads these 513 commands, yet
        // disconnect must still finish.
        send(Collections.nCopies(513, "clearExceptionFilters {}").toArray(String[]::new));
        // Gives the commands time to reach the agent before the host is let through to disconnect.
        Thread.sleep(300);
        connected.await();
        host.join(5000);
        assertFalse(host.isAlive());
    }

    @Test
    void reconnectStartsWithNoBreakpointsOrFilters() throws Exception {
        process = new BslProcess(DEMO);
        agent = DebugAgent.attachNewInstance(address, "session", process, "test");
        host(() -> {
            agent.connect();
            agent.disconnect();
            agent.connect();
            process.run(IRemoteCallerInfo.NO_CALLER);
        });
        expect(DEBUGAGENTATTACHED);
        // These reach the first connection. The breakpoint is answered and the start lets the
        // first connect return, after which the host disconnects and connects again.
        send("setBreakpoints { breakpoints { moduleId: \"demo\" lineNumber: 8 } }",
                "setExceptionFilter { kind: Raised }", "start {}");
        expect(BREAKPOINTSANSWER);
        expect(DEBUGAGENTATTACHED);
        send("start {}");
        expect(DEBUGTARGETSTARTED);
        expect(DEBUGTARGETEXITED);
    }

    @Test
    void breakpointsAreAnsweredInOrderAndChangedWhileRunning(@TempDir Path dir) throws Exception {
        List<String> lines = new ArrayList<>(Collections.nCopies(100_000, "x = 1"));
        lines.add(0, "Procedure Main()");
        lines.add("EndProcedure");
        // The module id used below, long, matches the file's name without its extension.
        process = new BslProcess(Files.write(dir.resolve("long.bsl"), lines));
        attachAndRun(IRemoteCallerInfo.NO_CALLER);
        send("start {}");
        expect(DEBUGTARGETSTARTED);
        send("setBreakpoints { requestId: 7 breakpoints { moduleId: \"long\" lineNumber: 100001 condition: \"x = 1\" }"
                + " breakpoints { moduleId: \"long\" lineNumber: 100003 } breakpoints { moduleId: \"long\" lineNumber: 100002 } }");
        Protocol.BreakpointsAnswer answer = expect(BREAKPOINTSANSWER).getBreakpointsAnswer();
        assertEquals(7, answer.getRequestId());
        assertEquals(List.of("100001 Set x = 1", "100003 Disabled ", "100002 Set "), answer.getBreakpointsList().stream()
                .map(b -> b.getLineNumber() + " " + b.getState() + " " + b.getCondition()).collect(Collectors.toList()));
        // The condition x = 1 holds after that line has run at least once, so the process stops at
        // 100001.
        stopped(Reason.Breakpoint, 100001);
        send("clearBreakpoints { moduleId: \"long\" }", "resume {}");
        expect(DEBUGTARGETRESUMED);
        expect(DEBUGTARGETEXITED);
    }

    @Test
    void breakpointHitStopsWithTheCallStack() throws Exception {
        startAtEntry();
        List<Protocol.StackFrame> frames = stopAt(17).getCallStack().getFrameList();
        assertEquals(List.of("0 Helper 17 demo", "1 Main 8 demo"), frames.stream()
                .map(f -> f.getId() + " " + f.getMethod().getName() + " " + f.getLineNumber() + " " + f.getDebugModuleId())
                .collect(Collectors.toList()));
        // The frame's checksum is the module's checksum as the process gives it.
        assertArrayEquals(process.getChecksum(), frames.get(1).getChecksum().toByteArray());
        assertEquals(List.of("count", "done", "list", "name", "point"), frames.get(1).getVariableList().stream()
                .map(v -> v.getName().getName()).collect(Collectors.toList()));
    }

    @Test
    void breakpointConditionsDecideTheStop() throws Exception {
        startAtEntry();
        send("setBreakpoints { breakpoints { moduleId: \"demo\" lineNumber: 4 condition: \"count = 4\" }"
                + " breakpoints { moduleId: \"demo\" lineNumber: 5 condition: \"count = 3\" }"
                + " breakpoints { moduleId: \"demo\" lineNumber: 6 condition: \"count\" }"
                + " breakpoints { moduleId: \"demo\" lineNumber: 7 condition: \"missing\" } }", "resume {}");
        expect(BREAKPOINTSANSWER);
        expect(DEBUGTARGETRESUMED);
        stopped(Reason.Breakpoint, 5);
        send("resume {}");
        expect(DEBUGTARGETRESUMED);
        assertEquals("value is not bool", stopped(Reason.BreakpointException, 6).getMessage());
        send("resume {}");
        expect(DEBUGTARGETRESUMED);
        assertEquals("Variable is not defined: missing", stopped(Reason.BreakpointException, 7).getMessage());
    }

    @Test
    void runControlIsIgnoredWhileRunningAndStepsWhileStopped() throws Exception {
        run(IRemoteCallerInfo.NO_CALLER);
        // resume and stepIn arrive before start and get no reply. The first reply is the started
        // message, and the script stops at entry.
        send("resume {}", "stepIn {}", "start { stopOnEntry: true }");
        expect(DEBUGTARGETSTARTED);
        stopped(Reason.Entry, 2);
        send("stepOver {}");
        expect(DEBUGTARGETRESUMED);
        stopped(Reason.Step, 3);
        stopAt(8);
        send("stepIn {}");
        expect(DEBUGTARGETRESUMED);
        stopped(Reason.Step, 17);
        send("stepOut {}");
        expect(DEBUGTARGETRESUMED);
        stopped(Reason.Step, 9);
        send("resume {}");
        expect(DEBUGTARGETRESUMED);
        expect(DEBUGTARGETEXITED);
    }

    /**
     * A caller whose debug state is STEPPING_IN makes the process stop at entry even though start
     * does not ask for it. After one resume it runs to exit.
     */
    @Test
    void steppingInCallerStopsOnEntryOnce() throws Exception {
        run(new IRemoteCallerInfo() {
            @Override
            public String id() {
                return "caller";
            }

            @Override
            public String debugState() {
                return "STEPPING_IN";
            }
        });
        send("start {}");
        Protocol.RemoteCallerInfo caller = expect(DEBUGTARGETSTARTED).getDebugTargetStarted().getCaller();
        assertEquals("caller STEPPING_IN", caller.getId() + " " + caller.getDebugState());
        stopped(Reason.Entry, 2);
        send("resume {}");
        expect(DEBUGTARGETRESUMED);
        expect(DEBUGTARGETEXITED);
    }

    @Test
    void evaluateGivesThePresentationAndTheCallStack() throws Exception {
        startAtEntry();
        stopAt(8);
        send("evaluate { requestId: 5 expression: \"name\" }");
        Protocol.Evaluated evaluated = expect(EVALUATED).getEvaluated();
        assertTrue(evaluated.getSuccess());
        assertEquals("5 demo String 1", evaluated.getRequestId() + " " + evaluated.getVariable().getValue() + " "
                + evaluated.getVariable().getType() + " " + evaluated.getCallStack().getFrameCount());
        IStackObjectInfo element = process.getStackObjectInfo(1, VariableInfoFilter.INDEXED, 1, 1).iterator().next();
        // The evaluation index comes from the element, which is object 1's indexed child at index
        // 1 (two in variableInfoListsAValuesChildren).
        assertEquals(1, new ProtoMessageBuilder("agent").buildEvaluated(5, element, List.of())
                .getEvaluated().getVariable().getEvaluationIndex());
    }

    @Test
    void evaluateFailures() throws Exception {
        // Sent before start, when nothing is stopped. The error reply comes before the started
        // message.
        assertEquals(IMessageList.Messages.bad_condition_for_evaluation(),
                startAtEntryAfter("evaluate { expression: \"1\" }", this::evaluationError));
        send("evaluate { expression: \" \" }", "evaluate { expression: \"1 +\" }", "evaluate { expression: \"count\" }",
                "evaluate { expression: \"1\" frameId: 3 }");
        assertEquals(IMessageList.Messages.bad_params_for_evaluation(" ", 0), evaluationError());
        assertEquals("Syntax error: 1 +", evaluationError());
        assertEquals("Variable is not defined: count", evaluationError());
        assertEquals(IMessageList.Messages.unexpected_error(), evaluationError());
    }

    @Test
    void variableInfoListsAValuesChildren() throws Exception {
        startAtEntry();
        stopAt(8);
        // Starting at index 1 with a count of 1 returns only the second indexed child.
        send("getVariableInfo { requestId: 3 objectId: 1 filter: \"INDEXED\" start: 1 count: 1 }");
        Protocol.VariableInfoReceived info = expect(VARIABLEINFORECEIVED).getVariableInfoReceived();
        assertTrue(info.getSuccess());
        assertEquals(List.of("1 two"), names(info.getVariableList()));
    }

    @Test
    void variableInfoFilters() throws Exception {
        assertEquals(IMessageList.Messages.bad_condition_for_getVariableInfo(), startAtEntryAfter(
                "getVariableInfo { objectId: 1 }", () -> expect(VARIABLEINFORECEIVED).getVariableInfoReceived().getError()));
        stopAt(8);
        send("getVariableInfo { objectId: 1 }", "getVariableInfo { objectId: 2 filter: \"Named\" }",
                "getVariableInfo { objectId: 1 filter: \"all\" }");
        // With no filter, all three indexed children of object 1 come back. Object 2's named
        // children come back with the filter given as Named.
        assertEquals(List.of("0 1", "1 two", "2 True"),
                names(expect(VARIABLEINFORECEIVED).getVariableInfoReceived().getVariableList()));
        assertEquals(List.of("x 1", "y 2"), names(expect(VARIABLEINFORECEIVED).getVariableInfoReceived().getVariableList()));
        Protocol.VariableInfoReceived failed = expect(VARIABLEINFORECEIVED).getVariableInfoReceived();
        assertFalse(failed.getSuccess());
        // The filter text all gives the generic error text rather than a list.
        assertEquals(IMessageList.Messages.unexpected_error(), failed.getError());
    }

    @Test
    void executeSetsAValue() throws Exception {
        startAtEntry();
        stopAt(8);
        send("execute { requestId: 4 variableName: \"count\" value: \"5\" }");
        Protocol.Executed executed = expect(EXECUTED).getExecuted();
        assertEquals(List.of("count 5"), names(List.of(executed.getVariable())));
        // The call stack sent with the reply already shows the new value: variable 0 of frame 0 is
        // count.
        assertEquals("5", executed.getCallStack().getFrame(0).getVariable(0).getValue());
    }

    @Test
    void executeFailures() throws Exception {
        assertEquals(IMessageList.Messages.bad_condition_for_execution(), startAtEntryAfter(
                "execute { variableName: \"count\" value: \"1\" }", () -> expect(EXECUTIONFAILED).getExecutionFailed().getError()));
        stopAt(8);
        // An unknown variable gives an empty error text. The value is evaluated as an expression,
        // so missing fails as undefined, and an index set under object 1 gives the generic text.
        send("execute { variableName: \"missing\" value: \"1\" }", "execute { variableName: \"count\" value: \"missing\" }",
                "execute { parentVariableId: 1 variableName: \"first\" isIndex: true value: \"1\" }");
        assertEquals("", expect(EXECUTIONFAILED).getExecutionFailed().getError());
        assertEquals("Variable is not defined: missing", expect(EXECUTIONFAILED).getExecutionFailed().getError());
        assertEquals(IMessageList.Messages.unexpected_error(), expect(EXECUTIONFAILED).getExecutionFailed().getError());
    }

    @Test
    void raisedFilterStopsOnAMatchingException() throws Exception {
        startAtEntry();
        send("setExceptionFilter { kind: Raised filter: \"caught\" }", "resume {}");
        expect(DEBUGTARGETRESUMED);
        assertEquals("caught error", stopped(Reason.Exception, 10).getMessage());
        send("resume {}");
        expect(DEBUGTARGETRESUMED);
        expect(DEBUGTARGETEXITED);
    }

    @Test
    void exceptionFiltersClearedUnsetAndUnhandledOnly() throws Exception {
        startAtEntry();
        send("setExceptionFilter { kind: Raised }", "clearExceptionFilters {}", "setExceptionFilter { kind: Unhandled }",
                "setExceptionFilter { kind: Raised filter: \"error\" }",
                "unsetExceptionFilter { kind: Raised filter: \"error\" }", "resume {}");
        expect(DEBUGTARGETRESUMED);
        assertEquals("fatal error", stopped(Reason.Exception, 13).getMessage());
    }

    @Test
    void builderStampsItsIdAndMapsBreakpointStates() {
        // An empty id is rejected when the builder is made.
        assertThrows(IllegalArgumentException.class, () -> new ProtoMessageBuilder(""));
        ProtoMessageBuilder builder = new ProtoMessageBuilder("agent");
        Message detached = builder.buildDebugAgentDetach();
        assertEquals("agent agent", detached.getSenderId() + " " + detached.getDebugAgentDetached().getAgentId());
        List<Message> breakpoints = Stream.of(BreakpointState.values())
                .map(state -> builder.buildBreakpoint("m", 1, state, "c")).collect(Collectors.toList());
        // Each BreakpointState maps, in declaration order, to the protocol state of the same
        // meaning.
        assertEquals(List.of("New", "Set", "Active", "Disabled", "BadCondition"),
                breakpoints.stream().map(m -> m.getBreakpoint().getState().name()).collect(Collectors.toList()));
        assertEquals("agent", breakpoints.get(0).getSenderId());
    }

    /** Attaches an agent to a process on the demo script and runs both on a host thread. */
    private Message run(IRemoteCallerInfo caller) throws Exception {
        process = new BslProcess(DEMO);
        return attachAndRun(caller);
    }

    private Message attachAndRun(IRemoteCallerInfo caller) {
        // The process field must already be set, because attachAndRun is also called after a test
        // builds its own script.
        agent = DebugAgent.attachNewInstance(address, "session", process, "test");
        // connect blocks until start, then the script runs and the agent disconnects, all on this
        // one thread.
        host = host(() -> {
            agent.connect();
            process.run(caller);
            agent.disconnect();
        });
        // Waiting here for the announcement means the agent is connected before any command is
        // sent.
        return expect(DEBUGAGENTATTACHED);
    }

    private static Thread host(Runnable work) {
        Thread thread = new Thread(work);
        // A daemon thread, so a host left blocked does not keep the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void startAtEntry() throws Exception {
        run(IRemoteCallerInfo.NO_CALLER);
        send("start { stopOnEntry: true }");
        expect(DEBUGTARGETSTARTED);
        stopped(Reason.Entry, 2);
    }

    /**
     * Sends the command before Start, so that it reaches the agent while nothing is stopped, and
     * returns what its reply gives; then stops on entry.
     */
    private <T> T startAtEntryAfter(String command, Supplier<T> reply) throws Exception {
        run(IRemoteCallerInfo.NO_CALLER);
        send(command, "start { stopOnEntry: true }");
        T result = reply.get();
        expect(DEBUGTARGETSTARTED);
        stopped(Reason.Entry, 2);
        return result;
    }

    /** Sets a breakpoint on the line and resumes to it. */
    private Protocol.DebugTargetStopped stopAt(int line) throws Exception {
        // Replies must come in this order: the breakpoint answer, then resumed, then stopped.
        send("setBreakpoints { breakpoints { moduleId: \"demo\" lineNumber: " + line + " } }", "resume {}");
        expect(BREAKPOINTSANSWER);
        expect(DEBUGTARGETRESUMED);
        return stopped(Reason.Breakpoint, line);
    }

    private void send(String... messages) throws TextFormat.ParseException {
        for (String message : messages) {
            // A malformed command throws ParseException and fails the test.
            server.send(TextFormat.parse(message, Message.class));
        }
    }

    private Message expect(Message.PayloadCase payload) {
        try {
            // Returns null after five seconds, which fails the test with a message naming the
            // expected payload.
            Message message = received.poll(5, TimeUnit.SECONDS);
            assertNotNull(message, "no " + payload);
            // The supplier prints the whole unexpected message, but only when the check fails.
            assertEquals(payload, message.getPayloadCase(), message::toString);
            return message;
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private Protocol.DebugTargetStopped stopped(Reason reason, int line) {
        Protocol.DebugTargetStopped stopped = expect(DEBUGTARGETSTOPPED).getDebugTargetStopped();
        // Reason and top line are compared as one string, so a failure shows both, for example
        // Breakpoint 8.
        assertEquals(reason + " " + line, stopped.getReason() + " " + stopped.getCallStack().getFrame(0).getLineNumber());
        return stopped;
    }

    private String evaluationError() {
        Protocol.Evaluated evaluated = expect(EVALUATED).getEvaluated();
        assertFalse(evaluated.getSuccess());
        return evaluated.getError();
    }

    private static List<String> names(List<Protocol.Variable> variables) {
        // Each variable becomes its name, a space and its value, for example count 5.
        return variables.stream().map(v -> v.getName().getName() + " " + v.getValue()).collect(Collectors.toList());
    }
}
