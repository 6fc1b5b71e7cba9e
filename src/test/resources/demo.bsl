// A script for the BSL process stand-in (stubs/host), used by the example and the tests.
Procedure Main()
    count = 3
    name = "demo"
    done = False
    list = [1, "two", True]
    point = {x: 1, y: 2}
    Helper()
    Try
        Raise "caught error"
    EndTry
    same = count = 3
    Raise "fatal error"
EndProcedure

Procedure Helper()
    inner = 10
EndProcedure
