/*
 * Gives the app one shared "sh" terminal for running commands. The terminal is created lazily by
 * ShellBase.createShell. An IOException or InterruptedException during a command shuts it down and
 * clears it, so the next call builds a fresh one. Every runCommand overload ends in the VTCommand
 * version, which never returns null: when no result comes back, it makes one with code 2, empty
 * output and a fixed error text.
 */
package me.dalretia.text2voice.shell;

import java.io.IOException;

/**
 * shell操作接口类。shell操作请使用该类，无需创建新的类型
 */
public final class Shell {
    private static final String KRunRootCmdException = "Run Root Cmd Exception";
    /**
     * volatile makes the double-checked locking in getShell and closeShell see a fully built
     * terminal or null.
     */
    private static volatile VirtualTerminal mShell = null;

    /**
     * 获取shell连接实体
     *
     * @return VirtualTerminal,返回null证明shell建立失败
     */
    private static VirtualTerminal getShell() {
        // createShell can return null. Nothing is cached then and the next call tries again, and a
        // null here makes runCommand's call throw NullPointerException, which its catch turns into
        // the fallback result.
        if (null == mShell) {
            synchronized (Shell.class) {
                if (null == mShell) {
                    mShell = ShellBase.createShell("sh");
                }
            }
        }

        return mShell;
    }

    /**
     * 关闭shell
     */
    private static void closeShell() {
        if (null != mShell) {
            synchronized (Shell.class) {
                if (null != mShell) {
                    mShell.shutdown();
                    mShell = null;
                }
            }
        }
    }

    /**
     * 如果是异常就关闭终端
     *
     * @param exp 捕获到的异常
     */
    private static void closeShellIfException(Exception exp) {
        // Only I/O and interruption failures discard the terminal. Other exceptions, such as the
        // NullPointerException from a failed creation, keep the current terminal.
        if (null != exp &&
                (exp instanceof IOException
                        || exp instanceof InterruptedException)) {
            closeShell();
        }
    }

    /**
     * 运行命令
     *
     * @param cmd 要运行的命令
     * @return 返回一个命令执行的结果
     */
    public static VirtualTerminal.VTCmdResult runCommand(String cmd) {
        return runCommand(cmd, true);
    }

    /**
     * 运行命令
     *
     * @param cmd        要运行的命令
     * @param needResult 是否需要命令的返回结果
     * @return 返回一个命令执行的结果
     */
    public static VirtualTerminal.VTCmdResult runCommand(String cmd, boolean needResult) {
        // With needResult true the timeout is 120000, otherwise 0; the same mapping is used in
        // ShellBase.
        long timeout = (needResult ? 120000L : 0L);
        VirtualTerminal.VTCommand vtCommand = new VirtualTerminal.VTCommand(
                cmd,
                cmd,
                timeout
        );
        return runCommand(vtCommand);
    }

    /**
     * 运行命令
     *
     * @param vtCommand 要运行的命令
     * @return 返回一个命令执行的结果
     */
    public static VirtualTerminal.VTCmdResult runCommand(VirtualTerminal.VTCommand vtCommand) {
        VirtualTerminal.VTCmdResult result = null;
        Exception exp = null;
        try {
            result = getShell().runCommand(vtCommand);
        } catch (Exception e) {
            exp = e;
        }

        // 如果是异常就关闭终端
        closeShellIfException(exp);

        if (null == result) {
            // Code 2 with message KRunRootCmdException marks a command that produced no result,
            // whether it threw or returned null.
            result = new VirtualTerminal.VTCmdResult(vtCommand.mCmdFlag, Integer.valueOf(2), "", KRunRootCmdException);
        }

        return result;
    }
}
