/*
 * The system_server side of the log export: the module's own timeline in system_server plus the
 * SystemUI lines that reached it over TRACE, returned as the SYSLOG answer.
 */
package com.brivivik;

public final class SysLog {

    private SysLog() {}

    public static String collect() {
        return "---- [system_server] 熄屏现场记录 ----\n" + Trace.text("[SystemUI]");
    }
}
