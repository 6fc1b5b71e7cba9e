/*
 * Turns debugger runtime events and inspection results into protocol buffer Message envelopes. One
 * instance is bound to a single id, which every built message carries as its sender id, and which
 * attach, detach and target-started messages also carry as the agent id. Every message that
 * reports a stack goes through convertCallStack, which numbers frames by position and turns each
 * frame's locals into Variable entries sorted by name. QName and checksum conversion are shared
 * helpers. Breakpoint states pass through convertState, which maps each runtime state to the
 * protocol enum. The builder keeps no state besides the id, so its methods can be called in any
 * order.
 */
package com.e1c.g5rt.debugger.agent;

import com.e1c.g5rt.core.debug.BreakpointInfo;
import com.e1c.g5rt.core.debug.BreakpointState;
import com.e1c.g5rt.core.debug.IDebugStackFrame;
import com.e1c.g5rt.core.debug.IRemoteCallerInfo;
import com.e1c.g5rt.core.debug.IStackObjectInfo;
import com.e1c.g5rt.core.lang.QNameInfo;
import com.e1c.g5rt.debugger.core.Protocol.Breakpoint;
import com.e1c.g5rt.debugger.core.Protocol.Breakpoint.State;
import com.e1c.g5rt.debugger.core.Protocol.BreakpointsAnswer;
import com.e1c.g5rt.debugger.core.Protocol.CallStack;
import com.e1c.g5rt.debugger.core.Protocol.DebugAgentAttached;
import com.e1c.g5rt.debugger.core.Protocol.DebugAgentDetached;
import com.e1c.g5rt.debugger.core.Protocol.DebugAgentType;
import com.e1c.g5rt.debugger.core.Protocol.DebugTargetExited;
import com.e1c.g5rt.debugger.core.Protocol.DebugTargetResumed;
import com.e1c.g5rt.debugger.core.Protocol.DebugTargetStarted;
import com.e1c.g5rt.debugger.core.Protocol.DebugTargetStopped;
import com.e1c.g5rt.debugger.core.Protocol.Evaluated;
import com.e1c.g5rt.debugger.core.Protocol.Executed;
import com.e1c.g5rt.debugger.core.Protocol.ExecutionFailed;
import com.e1c.g5rt.debugger.core.Protocol.Message;
import com.e1c.g5rt.debugger.core.Protocol.QName;
import com.e1c.g5rt.debugger.core.Protocol.RemoteCallerInfo;
import com.e1c.g5rt.debugger.core.Protocol.StackFrame;
import com.e1c.g5rt.debugger.core.Protocol.Variable;
import com.e1c.g5rt.debugger.core.Protocol.VariableInfoReceived;
import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public final class ProtoMessageBuilder {
    private final String agentAndTargetId;

    /**
     * An empty id is rejected with IllegalArgumentException, and a null id fails with a
     * NullPointerException from isEmpty, so a builder always holds a non-empty id.
     */
    public ProtoMessageBuilder(String agentAndTargetId) {
        if (agentAndTargetId.isEmpty()) {
            throw new IllegalArgumentException();
        }

        this.agentAndTargetId = agentAndTargetId;
    }

    /**
     * Announces this agent as a Server-type agent joining the given session; the agent id and the
     * sender id are the same value.
     */
    public Message buildDebugAgentAttach(String sessionId) {
        return Message.newBuilder()
                .setDebugAgentAttached(DebugAgentAttached.newBuilder()
                        .setAgentId(agentAndTargetId)
                        .setSessionId(sessionId)
                        .setType(DebugAgentType.Server)
                        .build())
                .setSenderId(agentAndTargetId)
                .build();
    }

    /**
     * The detach message carries only the agent id and no session id.
     */
    public Message buildDebugAgentDetach() {
        return Message.newBuilder()
                .setDebugAgentDetached(DebugAgentDetached.newBuilder()
                        .setAgentId(agentAndTargetId)
                        .build())
                .setSenderId(agentAndTargetId)
                .build();
    }

    /**
     * Frame ids come from list position, starting at 0, so a three-frame list yields ids 0, 1 and
     * 2 in input order. Each frame's locals become Variable messages sorted by unqualified name in
     * natural String order, which is case-sensitive: locals b, A and a come out as A, a, b. The
     * sort is stable, so locals that share a name and differ only in namespace keep their list
     * order.
     */
    private static CallStack convertCallStack(List<? extends IDebugStackFrame> frames) {
        int i = 0;
        final CallStack.Builder cs = CallStack.newBuilder();
        for (final IDebugStackFrame frame : frames) {
            cs.addFrame(StackFrame.newBuilder()
                    .setId(i).setDebugModuleId(frame.getModuleInfo().getId())
                    .setModuleName(createProtocolQualifiedName(frame.getModuleInfo().getNameInfo()))
                    .setChecksum(getFrameModuleChecksum(frame))
                    .setMethod(createProtocolQualifiedName(frame.getMethodNameInfo()))
                    .setLineNumber(frame.getLineNumber())
                    .addAllVariable(frame.getLocalVariables().stream().map(
                            info -> Variable.newBuilder()
                                    .setName(createProtocolQualifiedName(info.getNameInfo()))
                                    .setEvaluationIndex(info.getEvaluationIndex())
                                    .setValue(info.getValue()).setType(info.getType())
                                    .setVariableReference(info.getVariableId())
                                    .setNumberOfNamedFields(info.getNumberOfNamedFields())
                                    .setNumberOfIndexedElements(info.getNumberOfIndexedElements())
                                    .build())
                            .sorted(Comparator.comparing(o -> o.getName().getName()))
                            .collect(Collectors.toList()))
                    .build());
            // The counter moves on only after a frame is added, which keeps each id equal to that
            // frame's index in the list.
            i++;
        }
        return cs.build();
    }

    /**
     * The namespace is sent in its toString form. A null namespace throws NullPointerException,
     * and so does a null name, because generated protobuf setters reject null.
     */
    private static QName createProtocolQualifiedName(QNameInfo nameInfo) {
        return QName.newBuilder()
                .setNamespace(nameInfo.getNamespace().toString())
                .setName(nameInfo.getName())
                .build();
    }

    /**
     * copyFrom copies the bytes, so later changes to the module's checksum array do not alter a
     * message that has already been built.
     */
    private static ByteString getFrameModuleChecksum(IDebugStackFrame frame) {
        return ByteString.copyFrom(frame.getModuleInfo().getChecksum());
    }

    /**
     * The exited and resumed messages have empty bodies, so only the sender id tells which target
     * they concern.
     */
    public Message buildDebugTargetExited() {
        return Message.newBuilder()
                .setDebugTargetExited(DebugTargetExited.newBuilder().build())
                .setSenderId(agentAndTargetId)
                .build();
    }

    public Message buildDebugTargetResumed() {
        return Message.newBuilder()
                .setDebugTargetResumed(DebugTargetResumed.newBuilder().build())
                .setSenderId(agentAndTargetId)
                .build();
    }

    /**
     * The caller's id and debug state are copied into a nested RemoteCallerInfo, and the agent id
     * is set in the body as well as the sender id.
     */
    public Message buildDebugTargetStarted(IRemoteCallerInfo remoteCaller) {
        return Message.newBuilder()
                .setDebugTargetStarted(DebugTargetStarted.newBuilder()
                        .setAgentId(agentAndTargetId)
                        .setCaller(RemoteCallerInfo.newBuilder()
                                .setId(remoteCaller.id())
                                .setDebugState(remoteCaller.debugState())
                                .build())
                        .build())
                .setSenderId(agentAndTargetId)
                .build();
    }

    /**
     * The stop message bundles the reason, the text and the whole converted stack, so a receiver
     * gets the stop location in the same message.
     */
    public Message buildDebugTargetStopped(DebugTargetStopped.Reason reason, String message,
                                           List<? extends IDebugStackFrame> stack) {
        return Message.newBuilder()
                .setDebugTargetStopped(DebugTargetStopped.newBuilder()
                        .setCallStack(convertCallStack(stack))
                        .setReason(reason).setMessage(message)
                        .build())
                .setSenderId(agentAndTargetId).build();
    }

    /**
     * The requestId is echoed back together with the error text and the given stack.
     */
    public Message buildExecutionFailed(int requestId, String error, List<? extends IDebugStackFrame> frames) {
        return Message.newBuilder()
                .setExecutionFailed(ExecutionFailed.newBuilder()
                        .setRequestId(requestId)
                        .setError(error)
                        .setCallStack(convertCallStack(frames))
                        .build())
                .setSenderId(agentAndTargetId).build();
    }

    /**
     * The result is one Variable filled field by field in the same way as the locals in
     * convertCallStack, and the given stack is sent alongside it. The frames come before info
     * here, but after it in buildEvaluated.
     */
    public Message buildExecuted(int requestId,
            List<? extends IDebugStackFrame> frames, IStackObjectInfo info) {
        return Message.newBuilder()
                .setExecuted(Executed.newBuilder()
                        .setRequestId(requestId)
                        .setVariable(Variable.newBuilder()
                                .setName(createProtocolQualifiedName(info.getNameInfo()))
                                .setEvaluationIndex(info.getEvaluationIndex())
                                .setValue(info.getValue())
                                .setType(info.getType())
                                .setVariableReference(info.getVariableId())
                                .setNumberOfNamedFields(info.getNumberOfNamedFields())
                                .setNumberOfIndexedElements(info.getNumberOfIndexedElements())
                                .build())
                        .setCallStack(convertCallStack(frames))
                        .build())
                .setSenderId(agentAndTargetId).build();
    }

    /**
     * Variable expansion failed: success is false and no variables are added. The nested builder
     * is passed unbuilt, which the generated setter overload accepts.
     */
    public Message buildGetVariableInfoReceiveFailed(int requestId, int variableId, String error) {
        return Message.newBuilder()
                .setVariableInfoReceived(VariableInfoReceived.newBuilder()
                .setSuccess(false).setVariableId(variableId).setError(error).setRequestId(requestId))
                .setSenderId(agentAndTargetId).build();
    }

    /**
     * The child variables keep the collection's iteration order and are not sorted, unlike frame
     * locals. An empty collection still gives a reply with success set to true and no variables.
     */
    public Message buildGetVariableInfoReceived(int requestId, int variableId,
                                                Collection<IStackObjectInfo> value) {
        return Message.newBuilder()
                .setVariableInfoReceived(VariableInfoReceived.newBuilder()
                .setSuccess(true).setRequestId(requestId)
                .setVariableId(variableId)
                .addAllVariable(value.stream().map(
                        info -> Variable.newBuilder()
                                .setName(createProtocolQualifiedName(info.getNameInfo()))
                                .setEvaluationIndex(info.getEvaluationIndex())
                                .setValue(info.getValue()).setType(info.getType())
                                .setVariableReference(info.getVariableId())
                                .setNumberOfNamedFields(info.getNumberOfNamedFields())
                                .setNumberOfIndexedElements(info.getNumberOfIndexedElements())
                                .build())
                        .collect(Collectors.toList())))
                .setSenderId(agentAndTargetId).build();
    }

    /**
     * Failures reuse the Evaluated message with success false and no variable set, so a reader
     * tells the two outcomes apart by the success flag.
     */
    public Message buildEvaluationFailed(int requestId, String error, List<? extends IDebugStackFrame> stack) {
        return Message.newBuilder()
                .setEvaluated(Evaluated.newBuilder()
                        .setRequestId(requestId)
                        .setError(error)
                        .setSuccess(false)
                        .setCallStack(convertCallStack(stack))
                        .build())
                .setSenderId(agentAndTargetId)
                .build();
    }

    /**
     * On success the Evaluated message carries the value as a Variable, with success set to true
     * and the converted stack.
     */
    public Message buildEvaluated(int requestId, IStackObjectInfo info,
            List<? extends IDebugStackFrame> frames) {
        return Message.newBuilder()
                .setEvaluated(Evaluated.newBuilder()
                        .setRequestId(requestId)
                        .setVariable(Variable.newBuilder()
                                .setName(createProtocolQualifiedName(info.getNameInfo()))
                                .setEvaluationIndex(info.getEvaluationIndex())
                                .setValue(info.getValue())
                                .setType(info.getType())
                                .setVariableReference(info.getVariableId())
                                .setNumberOfNamedFields(info.getNumberOfNamedFields())
                                .setNumberOfIndexedElements(info.getNumberOfIndexedElements())
                                .build())
                        .setSuccess(true)
                        .setCallStack(convertCallStack(frames))
                        .build())
                .setSenderId(agentAndTargetId)
                .build();
    }

    /**
     * The state goes through convertState, so a state that has no mapping throws
     * IllegalStateException and no message is built.
     */
    public Message buildBreakpoint(String moduleId, int lineNum, BreakpointState state, String condition) {
        return Message.newBuilder()
                .setBreakpoint(Breakpoint.newBuilder()
                        .setModuleId(moduleId)
                        .setLineNumber(lineNum)
                        .setState(convertState(state))
                        .setCondition(condition)
                        .build())
                .setSenderId(agentAndTargetId)
                .build();
    }

    /**
     * Each element of the array becomes one Breakpoint entry, in array order; an empty array gives
     * an answer with no breakpoints, and a null array throws.
     */
    public Message buildBreakpointsAnswer(int requestId, BreakpointInfo[] answers) {
        return Message.newBuilder()
                .setBreakpointsAnswer(BreakpointsAnswer.newBuilder()
                        .setRequestId(requestId)
        .addAllBreakpoints(createBreakpointAnswers(answers))
        .build()).setSenderId(agentAndTargetId).build();
    }

    private static Iterable<? extends Breakpoint> createBreakpointAnswers(
            BreakpointInfo[] answers) {
        // The list is sized to the array length because the loop adds exactly one entry per
        // element.
        ArrayList<Breakpoint> result = new ArrayList<>(answers.length);
        for (BreakpointInfo answer : answers) {
            result.add(Breakpoint.newBuilder()
                    .setModuleId(answer.getDebugModuleId())
                    .setLineNumber(answer.getLineNumber())
                    .setState(convertState(answer.getState()))
                    .setCondition(answer.getCondition())
                    .build());
        }
        return result;
    }

    /**
     * Each runtime state is matched by case to its protocol value. A value without a case reaches
     * default and throws IllegalStateException, and a null state makes the switch throw
     * NullPointerException.
     */
    private static State convertState(BreakpointState state) {
        switch (state) {
            case NEW:
                return State.New;
            case SET:
                return State.Set;
            case ACTIVE:
                return State.Active;
            case DISABLED:
                return State.Disabled;
            case BAD_CONDITION:
                return State.BadCondition;
            default:
                throw new IllegalStateException("enums from proto and contract are not the same.");
        }
    }
}
