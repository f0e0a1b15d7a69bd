/*
 * Builds VirtualTerminal instances for a given shell path. createShell returns a long-lived
 * terminal, or null if setup fails. The runCommand overloads instead open a new terminal for each
 * command and always shut it down afterwards. On SDK 14 and above every new terminal first runs
 * ENV_LIB_PATH_CMD, so later commands also find libraries in /vendor/lib and /system/lib.
 */
package me.dalretia.text2voice.shell;

public final class ShellBase {
    public static final String ENV_LIB_PATH_CMD = "export LD_LIBRARY_PATH=$LD_LIBRARY_PATH:/vendor/lib:/system/lib";
    private static final String KRunCmdException = "Run Cmd Exception";
    /**
     * Timeout passed with the library-path export, separate from the per-command timeout.
     */
    public static final int ROOT_SHELL_TIME_OUT = 30000;

    private ShellBase() {
    }

    /**
     * 创建Shell
     *
     * @param cmdPath shell目录
     * @return VirtualTerminal,创建不成功，返回null
     */
    public static VirtualTerminal createShell(final String cmdPath) {
        VirtualTerminal result = null;
        VirtualTerminal shell = null;

        try {
            shell = new VirtualTerminal(cmdPath);
            if (SDKUtil.getSDKVersion() >= 14) {
                shell.runCommand(ENV_LIB_PATH_CMD, ROOT_SHELL_TIME_OUT);
            }
        } catch (Exception ignore) {
            if (null != shell) {
                shell.shutdown();
                return result;
            }
        }

        result = shell;
        return result;
    }

    /**
     * 执行单个shell命令
     *
     * @param cmdPath shell目录
     * @param cmd     要执行的命令
     * @return 返回一个命令执行的结果
     */
    public static VirtualTerminal.VTCmdResult runCommand(final String cmdPath, final String cmd) {
        return runCommand(cmdPath, cmd, true);
    }

    /**
     * 执行单个shell命令
     *
     * @param cmdPath    shell目录
     * @param cmd        要执行的命令
     * @param needResult 是否需要返回结果
     * @return 返回一个命令执行的结果
     */
    public static VirtualTerminal.VTCmdResult runCommand(
            final String cmdPath,
            final String cmd,
            boolean needResult
    ) {
        // needResult true gives 120000, false gives 0. The string is wrapped in a VTCommand and
        // run through the overload below.
        long timeout = (needResult ? 120000L : 0L);
        VirtualTerminal.VTCommand vtCommand = new VirtualTerminal.VTCommand(
                cmd,
                cmd,
                timeout
        );
        return runCommand(cmdPath, vtCommand);
    }

    /**
     * 执行单个shell命令
     *
     * @param cmdPath   shell目录
     * @param vtCommand 要执行的命令
     * @return 返回一个命令执行的结果
     */
    public static VirtualTerminal.VTCmdResult runCommand(
            final String cmdPath,
            final VirtualTerminal.VTCommand vtCommand
    ) {
        VirtualTerminal.VTCmdResult result = null;
        VirtualTerminal shell = null;

        try {
            shell = new VirtualTerminal(cmdPath);
            if (SDKUtil.getSDKVersion() >= 14) {
                shell.runCommand(ENV_LIB_PATH_CMD, ROOT_SHELL_TIME_OUT);
            }

            // Any exception from creation, the export or the command is swallowed here, leaving
            // result null.
            result = shell.runCommand(vtCommand);
        } catch (Exception ignore) {
        } finally {
            // Runs on success and failure alike, so each terminal made by this method is shut down
            // before it returns.
            if (null != shell) {
                shell.shutdown();
            }
        }

        if (null == result) {
            // Same fallback shape as Shell: code 2 and empty output, but with KRunCmdException as
            // the message.
            result = new VirtualTerminal.VTCmdResult(vtCommand.mCmdFlag, Integer.valueOf(2), "", KRunCmdException);
        }

        return result;
    }
}
