/*
 * Queues login-related request commands in one process-wide instance and runs them one after
 * another on the main thread. addRequest first rejects a command when Util reports disabled
 * parents, then enqueues it through the inner CommandQueue and starts execution only when the
 * queue was empty. Each command reports through RequestCommand.execCallback, which clears the
 * executing flag unless its result is cancel-flagged, and then the next poll is posted. The shared
 * Role comes from RoleFactory; if none exists, an asynchronous update runs and restarts execution
 * when it reports. cancelLoginSequence drains waiting commands with cancel results and, if a
 * command is running, stores its callback until finishCancelLoginSequence fires it.
 */
package com.lanretix.android.ast.client.command;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lanretix.android.ast.ASTaCore.aSTCoreResult;
import com.lanretix.android.ast.auIdLogin;
import com.lanretix.android.ast.client.LogUtil;
import com.lanretix.android.ast.client.Util;
import com.lanretix.android.ast.client.auLoginInternalError;
import com.lanretix.android.ast.client.login.LoginManager;
import com.lanretix.android.ast.client.role.Role;
import com.lanretix.android.ast.client.role.RoleCallbackData;
import com.lanretix.android.ast.client.role.RoleFactory;

import java.util.ArrayList;
import java.util.Iterator;

public class CommandManager {
    /**
     * Codes returned by CommandQueue.canCommandAdd and add; addRequest turns each non-success code
     * into a callback or a dialog instead of enqueuing.
     */
    public static final int ADD_QUEUE_SUCCESS = 0;
    public static final int ADD_QUEUE_ERROR = 1;
    public static final int ADD_QUEUE_CANCEL = 2;
    public static final int ADD_QUEUE_NEED_VERSION_UP_FOR_ID_UNIFICATION = 4;

    /**
     * Once 50 commands are waiting, canCommandAdd returns ADD_QUEUE_ERROR; the same value sizes
     * the backing list.
     */
    private static int QUEUE_SIZE = 50;
    /**
     * Internal results of checkRoleUpdated; they are not returned to callers of the public
     * methods.
     */
    private static final int CHECK_ROLE_UPDATE_SUCCESS = 0;
    private static final int CHECK_ROLE_UPDATE_PARENT_DISABLED = 1;

    /**
     * Holds the waiting commands and the executing flag; its methods lock the CommandQueue, not
     * this manager.
     */
    private final CommandQueue mQueue = new CommandQueue();
    private static CommandManager ownInstance = new CommandManager();
    /**
     * Passed to every RequestCommand.exec; it is set from RoleFactory in checkRoleUpdated or by
     * the update callback, and it stays null until one of these supplies a role.
     */
    private Role mRole;
    /**
     * Result code from the last role update; RequestCommand.execError reads it to choose which
     * error to report.
     */
    private int mRoleGenerationResult = 0;
    /**
     * Set only while a running command's role is cancelling; finishCancelLoginSequence fires it
     * once and clears it.
     */
    private auIdLogin.IASTCallbackCancelLoginSequence mCancelLoginSequenceCallback;

    private CommandManager(){}
    public static CommandManager getInstance(){
        return ownInstance;
    }
    /**
     * Runs the same role check as addRequest but discards the disabled-parent names, so its only
     * effect is fetching the role or starting an update.
     */
    public void init(Context context, String masterCpId) {
        checkRoleUpdated(context, masterCpId, new ArrayList<String>());
    }

    int getRoleGenerationResult() {
        return mRoleGenerationResult;
    }

    /**
     * Fills disabledParents and returns PARENT_DISABLED without touching the role when Util
     * returns any names. Otherwise it fetches the role; a null role starts an update but still
     * returns SUCCESS, so the command can be queued while canExecute refuses to start during the
     * update. Example: a list with two names adds both to the caller's list and returns 1.
     */
    private int checkRoleUpdated(Context context, String masterCpId, ArrayList<String> disabledParents){
        ArrayList<String> list = Util.getFirstPriorityDisabledParents(context);
        if (list.size() != 0) {
            for (String str: list) {
                disabledParents.add(str);
            }
            return CHECK_ROLE_UPDATE_PARENT_DISABLED;
        }

        mRole = RoleFactory.getInstance().getRole(context);
        if (mRole == null) {
            updateRole(context, masterCpId);
        }
        return CHECK_ROLE_UPDATE_SUCCESS;
    }

    /**
     * 角色类单次更新
     *
     * @param context context
     * @param masterCpId masterCp id
     */
    private void updateRole(Context context, String masterCpId){
        // The callback stores whatever role and result the factory reports, then tries to start
        // the queue head, since commands added during the update may have been held back by
        // canExecute.
        RoleFactory.getInstance().createRoleAndUpdateResource(
               context,
               masterCpId,
               true,
               new RoleFactory.IGetRoleCallback() {
                   @Override
                   public void onResult(Role role, int result) {
                       mRole = role;
                       mRoleGenerationResult = result;
                       LogUtil.d("#debugQueue", "CommandManager updateRole() execCommand");
                       execCommand();
                   }
               }
        );
    }

    /**
     * Removes only waiting commands with this master id; no callbacks are fired for them, and a
     * command already polled keeps running with its executing flag set.
     */
    public synchronized void clearCommands(String masterCpId) {
        mQueue.clearQueue(masterCpId);
    }

    /**
     * Called from RequestCommand.finishCommand for results without the cancel flag; it lets
     * canExecute succeed again.
     */
    synchronized void finishCommand() {
        mQueue.finishCommand();
    }

    /**
     * The queue is copied and emptied under one lock before any callback runs. Each removed
     * command gets CANCEL_COMMAND with the cancel flag, so its finishCommand leaves the running
     * command's executing flag untouched.
     */
    private synchronized void cancelAllCommandsInQueue() {
        LogUtil.dTrace("#debugQueue", "CommandManager cancelAllCommandsInQueue");
        ArrayList<RequestCommand> requests = mQueue.resetQueueAndReturnQueueClone();
        for (RequestCommand request: requests) {
            LogUtil.d("#debugQueue", "CommandManager cancelAllCommandsInQueue command="
                            + request.getClass().getSimpleName()
                            + " masterCpId=" + request.getMasterCpId()
            );
            request.execCallback(
                    new RoleCallbackData(
                            auLoginInternalError.createASTResult(
                                    auLoginInternalError.ResultCode.CANCEL_COMMAND), true));
        }
    }

    public synchronized void addRequest(RequestCommand command, Context context, String masterCpId) {
        int ret;
        ArrayList<String> disabledParents = new ArrayList<>();
        // The disabled-parent check runs before the queue is touched, so a rejected command is
        // never enqueued.
        int result = checkRoleUpdated(context, masterCpId, disabledParents);
        if (result == CHECK_ROLE_UPDATE_PARENT_DISABLED) {
            command.execCallback(new RoleCallbackData(auLoginInternalError.createASTResult(
                    auLoginInternalError.ResultCode.ERR_PARENT_DISABLE, "", disabledParents)));
            return;
        }

        // Captured before add: only a command entering an empty queue calls execCommand. Later
        // ones are reached by the runner chain, and canExecute blocks a second start while a
        // command is still executing.
        final boolean queueEmpty = mQueue.size() > 0 ? false : true;
        ret = mQueue.add(command, context);

        switch (ret) {
            case ADD_QUEUE_SUCCESS:
                if(queueEmpty){
                    LogUtil.d("#debugQueue", "CommandManager addRequest CALL execCommand()");
                    execCommand();
                } else {
                    LogUtil.d("#debugQueue", "CommandManager addRequest NOT CALL execCommand()");
                }
                break;
            // Reached, for example, when 50 commands are already waiting; the caller gets
            // ERR_OTHER and the command is dropped.
            case ADD_QUEUE_ERROR:
            default:
                LogUtil.d("#debugQueue",
                                "CommandManager addRequest other command="
                                        + command.getClass().getSimpleName()
                                        + " masterCpId=" + command.getMasterCpId()
                );
                command.execCallback(
                        new RoleCallbackData(
                                auLoginInternalError.createASTResult(
                                        auLoginInternalError.ResultCode.ERR_OTHER)));
                return;

            // Reported as ERR_COMMAND_IN_PROGRESS with the cancel flag, so finishCommand does not
            // clear the executing flag.
            case ADD_QUEUE_CANCEL:
                LogUtil.d("#debugQueue",
                                "CommandManager addRequest cancel command="
                                        + command.getClass().getSimpleName()
                                        + " masterCpId=" + command.getMasterCpId()
                );
                command.execCallback(
                        new RoleCallbackData(
                                auLoginInternalError.createASTResult(
                                        auLoginInternalError.ResultCode.ERR_COMMAND_IN_PROGRESS), true));
                return;
            // The command is not enqueued; the dialog or its fallback delivers the command's only
            // result.
            case ADD_QUEUE_NEED_VERSION_UP_FOR_ID_UNIFICATION:
                showParentUpdateDialogForIdUnification(command, context);
                break;
        }
    }

    public synchronized void cancelLoginSequence(final auIdLogin.IASTCallbackCancelLoginSequence callback) {
        cancelAllCommandsInQueue();
        // With nothing running or no role, onFinish is posted so it still arrives asynchronously
        // on the main thread. Otherwise the callback is stored and the role is asked to cancel.
        if (!mQueue.isCommandExecuting() || mRole == null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        } else {
            mCancelLoginSequenceCallback = callback;
            mRole.cancelLoginSequence();
        }
    }

    /**
     * Called from every RequestCommand.execCallback runnable, so the first result delivered after
     * a callback is stored fires it; later calls do nothing because the field is cleared.
     */
    synchronized void finishCancelLoginSequence() {
        if (mCancelLoginSequenceCallback != null) {
            mCancelLoginSequenceCallback.onFinish();
            mCancelLoginSequenceCallback = null;
        }
    }

    /**
     * Lets callers test a command against the capacity and version-up rules without enqueuing it.
     */
    public synchronized int canCommandAdd(RequestCommand command, Context context) {
        return mQueue.canCommandAdd(command, context);
    }

    /**
     * Starts a run only when no role update, no executing command and a non-empty queue coincide;
     * otherwise it relies on a later trigger.
     */
    private void execCommand(){
        if(!mQueue.canExecute()){
            return;
        }
        execCommandRunner();
    }

    /**
     * poll sets the executing flag. If exec returns true, the next poll waits until the
     * ILoginCallback delivers the result; if false, the command has finished or reported itself,
     * and the next poll is posted at once. The runner does not check canExecute, so the chain
     * continues until poll finds the queue empty.
     */
    private void execCommand_(){
        final RequestCommand command = mQueue.poll();
        if (command == null) {
            return;
        }
        // The last core result is reset to OK before each command, so an earlier result does not
        // carry into this one.
        LoginManager.getInstance().setLastASTCoreResult(aSTCoreResult.OK);

        LogUtil.i("#debugQueue", "CommandManager command.exec:" + command.getClass());

        if(!command.exec(mRole, new Role.ILoginCallback() {
            @Override
            public void onFinish(RoleCallbackData data) {
                command.execCallback(data);
                execCommandRunner();
            }
        })){
            execCommandRunner();
        }
    }

    /**
     * Each step is posted to the main looper, so commands run on the main thread and chaining
     * never nests calls on the stack.
     */
    private void execCommandRunner(){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                execCommand_();
            }
        });
    }

    private class CommandQueue{
        /**
         * FIFO order: add appends at the end and poll removes index 0.
         */
        private final ArrayList<RequestCommand> mQueue = new ArrayList<>(QUEUE_SIZE);
        private boolean mCommandExecuting = false;
        private RoleFactory factory;

        private CommandQueue() {
            factory = RoleFactory.getInstance();
        }

        /**
         * Example: with three commands waiting and one still executing, this returns false.
         */
        synchronized boolean canExecute() {
            boolean roleUpdating = factory.isRoleUpdating();
            boolean queEmpty = mQueue.isEmpty();
            boolean ret;

            if (roleUpdating || mCommandExecuting || queEmpty) {
                ret = false;
            } else {
                ret = true;
            }
            LogUtil.i("#debugQueue", "CommandManager canExecute " + "ret=" + ret
                    + " roleUpdating=" + roleUpdating + " mCommandExecuting=" + mCommandExecuting + " queEmpty=" + queEmpty);
            return ret;
        }

        /**
         *
         * @param command request command
         * @return ADD_QUEUE_SUCCESS, ADD_QUEUE_ERROR or ADD_QUEUE_NEED_VERSION_UP_FOR_ID_UNIFICATION
         */
        synchronized int canCommandAdd(RequestCommand command, Context context) {
            // Capacity is checked first, so a full queue returns ERROR even when the version-up
            // condition also holds.
            if (mQueue.size() >= QUEUE_SIZE) {
                return ADD_QUEUE_ERROR;
            }

            // All three conditions must hold: the command asks for the dialog, Util.isCore is
            // true, and the factory reports that the parent needs an update.
            if (command.isShowParentUpdateDialog && Util.isCore(context)
                    && factory.isParentUpdateNeededInAu(context)) {
                return ADD_QUEUE_NEED_VERSION_UP_FOR_ID_UNIFICATION;
            }
            return ADD_QUEUE_SUCCESS;
        }

        /**
         * Enqueues only on SUCCESS; every other code is returned unchanged for addRequest to
         * report.
         */
        synchronized int add(RequestCommand command, Context context) {
            int ret = canCommandAdd(command, context);
            if (ret == ADD_QUEUE_SUCCESS) {
                mQueue.add(command);
            }
            return ret;
        }

        synchronized RequestCommand poll(){
            if(mQueue.size()==0){
                return null;
            }
            // The flag is set as the command leaves the queue, so size() can be 0 while a command
            // is still running.
            final RequestCommand command = mQueue.remove(0);
            mCommandExecuting = true;
            return command;
        }

        synchronized void finishCommand() {
            mCommandExecuting = false;
        }

        /**
         * Uses the iterator's remove, because removing from the list during a for-each loop would
         * throw ConcurrentModificationException.
         */
        synchronized void clearQueue(String masterCpId) {
            LogUtil.dTrace("#debugQueue", "CommandManager queue.clearQueue");
            Iterator<RequestCommand> it = mQueue.iterator();
            while (it.hasNext()) {
                if (it.next().getMasterCpId().equals(masterCpId)) {
                    it.remove();
                }
            }
        }

        synchronized ArrayList<RequestCommand> resetQueueAndReturnQueueClone() {
            LogUtil.dTrace("#debugQueue", "CommandManager queue.resetQueueAndReturnQueueClone");
            // The copy lets the caller deliver callbacks after the list is cleared, without
            // holding it.
            ArrayList<RequestCommand> clone = new ArrayList<>(mQueue);
            mQueue.clear();

            return clone;
        }

        int size() {
            return mQueue.size();
        }

        boolean isCommandExecuting() {
            return mCommandExecuting;
        }
    }

    /**
     * The dialog cannot be dismissed without a button, so one of the two buttons supplies the
     * result. Both results carry the cancel flag. With no activity,
     * NEED_VERSION_UP_FOR_ID_UNIFICATION is reported immediately.
     */
    private void showParentUpdateDialogForIdUnification(final RequestCommand command, final Context context) {
        final Activity activity = command.getActivity();
        if (activity != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(false);
            String message = "au IDの認証を行うためには、au Marketのバージョンアップが必要です。";
            builder.setMessage(message);
            builder.setPositiveButton("update", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Launches the update screen first, then reports the version-up result to the
                    // command.
                    auMarketVersionUp(context);
                    RoleCallbackData data = new RoleCallbackData(
                            auLoginInternalError.createASTResult(
                                    auLoginInternalError.ResultCode.NEED_VERSION_UP_FOR_ID_UNIFICATION), true);
                    command.execCallback(data);

                }
            });
            builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    RoleCallbackData data = new RoleCallbackData(auLoginInternalError.createASTResult(
                            auLoginInternalError.ResultCode.USER_CANCEL), true);
                    command.execCallback(data);
                }
            });

            // Creating and showing the dialog happen on the main looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Util.showDialogInAllCapsFalse(builder.create());
                }
            });
        } else {
            RoleCallbackData data = new RoleCallbackData(
                    auLoginInternalError.createASTResult(
                            auLoginInternalError.ResultCode.NEED_VERSION_UP_FOR_ID_UNIFICATION), true);
            command.execCallback(data);
        }
    }

    /**
     * Starts a hard-coded launcher activity by explicit class name. NEW_TASK is needed because the
     * context may not be an Activity. If that activity is missing, the exception is only logged.
     */
    private void auMarketVersionUp(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setClassName("com.lanretix.market", "com.lanretix.market.activity.ActivityMain");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtil.d("#debug#", "auMarketVersionUp ActivityNotFoundException");
        }
    }
}
