package com.e1c.g5rt.debugger.agent;

import com.e1c.g5rt.core.debug.IRemoteCallerInfo;
import com.e1c.g5rt.debugger.core.Protocol;
import com.google.protobuf.TextFormat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import stub.host.BslProcess;
import stub.host.DebugServer;

/**
 * The host's part, to try the agent by hand: starts the debug server stand-in, runs the BSL process
 * stand-in on the script named first (then, optionally, a remote caller's id and debug state) under
 * a DebugAgent, and disconnects it when the script ends. Debugger commands come from standard input,
 * one Protocol.Message a line in protobuf text format, sent one every 200 ms so that a file of them
 * lands as typed ones would; the end of the input closes the session. Each message the agent sends is
 * printed in the same format.
 */
public final class Example {
    private static final String SERVER_ADDRESS = "debug-server";

    public static void main(String[] args) throws IOException {
        TextFormat.Printer printer = TextFormat.printer().escapingNonAscii(false);
        DebugServer server = new DebugServer(SERVER_ADDRESS,
                message -> System.out.println(printer.shortDebugString(message)));
        BslProcess process = new BslProcess(Path.of(args[0]));
        Thread commands = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    try {
                        server.send(TextFormat.parse(line, Protocol.Message.class));
                        Thread.sleep(200);
                    } catch (TextFormat.ParseException e) {
                        System.err.println(e.getMessage());
                    }
                }
            } catch (IOException | InterruptedException e) {
                System.err.println(e);
            }
            server.close();
        });
        commands.setDaemon(true);
        commands.start();

        DebugAgent agent = DebugAgent.attachNewInstance(SERVER_ADDRESS, "session", process, "example");
        agent.connect();
        process.run(args.length < 3 ? IRemoteCallerInfo.NO_CALLER : new IRemoteCallerInfo() {
            @Override
            public String id() {
                return args[1];
            }

            @Override
            public String debugState() {
                return args[2];
            }
        });
        agent.disconnect();
        server.close();
    }
}
