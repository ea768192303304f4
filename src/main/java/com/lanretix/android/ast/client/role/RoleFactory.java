/*
 * Decides which role the running app plays toward the shared core library and stores that choice
 * through ParentStatus and LoginManager. The roles are parent, child, self-parent, their ALML
 * variants, or the ALML emulation. getRole reads the stored role type and parent package and
 * returns the cached Role only while the core still reports that parent as root.
 * createRoleAndUpdateResource fetches a parents list from ResourceManager and picks a root package
 * from the core's login state. It may then ask the core to change the parent and log other
 * packages out, and finally stores the outcome and notifies each queued callback. The UPDATING/END
 * flag and the mCallbacks queue let requests that arrive during an update share its single result.
 */
package com.lanretix.android.ast.client.role;

import android.content.Context;

import com.lanretix.android.ast.ASTaCore.aSTCore;
import com.lanretix.android.ast.ASTaCore.aSTCoreException;
import com.lanretix.android.ast.ASTaCore.aSTCoreResult;
import com.lanretix.android.ast.ASTaCore.aSTLibrary;
import com.lanretix.android.ast.ASTaCore.aSTLoginInfo;
import com.lanretix.android.ast.ASTaCore.interfaces.GenericCallback;
import com.lanretix.android.ast.client.LogUtil;
import com.lanretix.android.ast.client.Util;
import com.lanretix.android.ast.client.auLoginManager;
import com.lanretix.android.ast.client.common.FileUtil;
import com.lanretix.android.ast.client.login.LoginManager;
import com.lanretix.android.ast.client.loginstatus.ParentStatus;
import com.lanretix.android.ast.client.resource.ResourceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoleFactory {
    private static final String AULINE = "0";
    private static final String NON_AULINE = "1";
    /**
     * Asset file name used only in the test environment; its JSON "packages" array replaces the
     * server parents list.
     */
    private static final String TEST_ENVIRONMENT_PACKAGE_NAME = "com.lanretix.android.ast.packages.json";

    /**
     * UPDATING is set when an asynchronous update starts and reset to END in finish, so callers
     * arriving in between only queue their callbacks.
     */
    private enum RoleUpdateState {
        UPDATING,
        END
    }

    /**
     * errorResult carries one of the RoleGenerateResult codes, and role may be null when no role
     * could be built.
     */
    public interface IGetRoleCallback {
        void onResult(Role role, int errorResult);
    }

    public enum GetRoleResult {
        ERROR,
        SUCCESS
    }

    /**
     * ERROR_NETWORK_ROLE_CREATED means the fetch failed but the previously stored role was
     * rebuilt. ERROR_NETWORK_ROLE_NOT_CREATED means the fetch failed while the stored type was
     * INIT, so the delivered role is null.
     */
    public class RoleGenerateResult {
        public static final int SUCCESS = 0;
        public static final int ERROR_NETWORK_ROLE_CREATED = 1;
        public static final int ERROR_NETWORK_ROLE_NOT_CREATED = 2;
        public static final int ERROR_CORE_NULL = 3;
    }

    /**
     * Candidate parents, checked in insertion order by getIdUnificationSupportParentInAuPhone; the
     * first whose library version is at least 9 is chosen.
     */
    private static final ArrayList<String> PARENT_PACKAGES_IN_AUPHONE_AND_AUSIM = new ArrayList<>();

    /**
     * Created eagerly at class load, so getInstance never returns null.
     */
    private static RoleFactory mOwnInstance = new RoleFactory();
    /**
     * Each role field is built lazily by its create method on first use and then reused for the
     * life of the process.
     */
    private Role mParent = null;
    private Role mChild = null;
    private Role mParentSelf = null;
    private Role mParentInALML = null;
    private Role mChildInALML = null;
    private Role mALML = null;
    /**
     * Recomputed on each update; it selects the ALML or plain variant in the WithSetParents
     * helpers and in selectParentRole/selectChildRole.
     */
    private boolean mIsCoreInALML = false;
    /**
     * Built lazily by getCore; if construction throws it stays null and the next getCore call
     * tries again.
     */
    private aSTCore mCore = null;

    /**
     * Guarded by its own lock because finishWithCallback also runs from result callbacks after the
     * synchronized method has already returned.
     */
    private final ArrayList<IGetRoleCallback> mCallbacks = new ArrayList<>();
    private RoleUpdateState mRoleUpdateState = RoleUpdateState.END;

    private ParentStatus mParentStatus = null;
    /**
     * Filled during an update and read by doLogout, which copies it before adding or removing
     * entries.
     */
    private ArrayList<String> mInstalledAndSupportAstCorePackageList = null;

    static {
        PARENT_PACKAGES_IN_AUPHONE_AND_AUSIM.add("com.lanretix.android.astacore.top");
        PARENT_PACKAGES_IN_AUPHONE_AND_AUSIM.add("com.lanretix.market");
        PARENT_PACKAGES_IN_AUPHONE_AND_AUSIM.add("com.lanretix.cs.app001");
    }

    private RoleFactory() {
        mParentStatus = ParentStatus.getInstance();
    }

    public static String getParentName(Context context) {
        return ParentStatus.getInstance().getParent(context);
    }

    public static RoleFactory getInstance() {
        return mOwnInstance;
    }

    public boolean isRoleUpdating() {
        if (mRoleUpdateState == RoleUpdateState.UPDATING) {
            return true;
        }
        return false;
    }

    /**
     * Validates the stored role rather than computing a new one. For example, if the stored parent
     * is A and the core's root for [A] is also A, the cached role is returned. If the root is B,
     * null is returned. Contexts that are not the core always receive the ALML role.
     */
    public synchronized Role getRole(Context context) {
        if (!Util.isCore(context)) {
            return createALML(context);
        }
        // Switches to the application context so the cached roles and ParentStatus reads are tied
        // to the app rather than the caller's component.
        context = context.getApplicationContext();
        String parentPackage = mParentStatus.getParent(context);
        ParentStatus.RoleType roleType = mParentStatus.getRoleType(context);

        if (!Util.isStringValid(parentPackage)) {
            LogUtil.i("debug-role", "getRole parentPackage == null or Empty");
            return null;
        }
        Role role = createCurrentRole(context, roleType);
        if (role == null) {
            LogUtil.i("debug-role", "getRole role == null");
            return null;
        }
        aSTCore core = getCore(context);
        if (core == null) {
            LogUtil.e("debug-role", "getRole aSTCore == null");
            return null;
        }
        String myPackage = context.getPackageName();
        // The root is asked for with only the stored parent in the list, so it tests whether that
        // single package is still the root.
        String rootApplicationPackageNameFromCore = getRootApplicationPackageName(core, Collections.singletonList(parentPackage));
        if (!Util.isStringValid(rootApplicationPackageNameFromCore)) {
            LogUtil.i("debug-role", "getRole rootApplicationPackage == null or Empty");
            return null;
        }
        // In the au selection case where no candidate supports id unification, the stored role is
        // accepted without comparing parents.
        if (isParentUpdateNeededInAu(context)) {
            LogUtil.i("debug-role", "getRole isParentUpdateNeededInAu == true");
            return role;
        }
        // Returns null when this app's library is version 9 or above but the parent's is not.
        if (isParentUpdateForIdUnification(core, myPackage, parentPackage)) {
            LogUtil.i("debug-role", "getRole isParentUpdateForIdUnification == true");
            return null;
        }
        if (rootApplicationPackageNameFromCore.equals(parentPackage)) {
            LogUtil.i("debug-role", "getRole Parent is not change");
            return role;
        }
        LogUtil.i("debug-role", "getRole Parent is change");
        return null;
    }

    /**
     * Always returns SUCCESS; the real outcome reaches the callback through finishWithCallback.
     * Outside the core the ALML role is delivered before this method returns.
     */
    public synchronized GetRoleResult createRoleAndUpdateResource(final Context context, String cusBCode, boolean isPlt, final IGetRoleCallback callback) {

        if (!Util.isCore(context)) {
            if (null != callback) {
                synchronized (mCallbacks) {
                    mCallbacks.add(callback);
                }
            }
            finishWithCallback(context, createALML(context), ParentStatus.RoleType.ALML, context.getPackageName(), RoleGenerateResult.SUCCESS);
            return GetRoleResult.SUCCESS;
        }

        // The callback is queued before the state check, so a caller arriving mid-update is still
        // notified when that update ends.
        synchronized (mCallbacks) {
            if (null != callback) {
                mCallbacks.add(callback);
            }
        }
        // An update is already running; its finishWithCallback will serve the callback just
        // queued.
        if (mRoleUpdateState == RoleUpdateState.UPDATING) {
            return GetRoleResult.SUCCESS;
        }
        mRoleUpdateState = RoleUpdateState.UPDATING;

        final Context appContext = context.getApplicationContext();
        final ResourceManager resourceManager = ResourceManager.getInstance(appContext);
        // Everything from here on runs in the resource result callback, so the role is decided
        // only after the parents list arrives.
        resourceManager.getResourceVersionAndParentsList(appContext, cusBCode, new ResourceManager.IGetResourceVersionAndParentsListCallback() {
            @Override
            public void onResult(ResourceManager.ResourceManagerResult result, String resourceVersion, ArrayList<String> parentsListFromResource) {
                // The old parent and type are captured before any change, so a failed fetch can
                // rebuild them and doLogout can include the old parent.
                final String oldParentPackage = mParentStatus.getParent(appContext);
                ParentStatus.RoleType oldRoleType = mParentStatus.getRoleType(appContext);
                if (result != ResourceManager.ResourceManagerResult.SUCCESS) {
                    if (!oldRoleType.equals(ParentStatus.RoleType.INIT)) {
                        LogUtil.i("debug-role", "createRoleAndUpdateResource Fail to get parentList from server ERROR_NETWORK_ROLE_CREATED");
                        finishWithCallback(appContext, createCurrentRole(appContext, oldRoleType), oldRoleType, oldParentPackage, RoleGenerateResult.ERROR_NETWORK_ROLE_CREATED);
                    } else {
                        LogUtil.i("debug-role", "createRoleAndUpdateResource Fail to get parentList from server ERROR_NETWORK_ROLE_NOT_CREATED");
                        finishWithCallback(appContext, createCurrentRole(appContext, oldRoleType), oldRoleType, oldParentPackage, RoleGenerateResult.ERROR_NETWORK_ROLE_NOT_CREATED);
                    }
                    return;
                } else {
                    // For PLT callers a resource update is also started, with no callback, and the
                    // role decision continues without it.
                    if (isPlt) {
                        resourceManager.updateResource(appContext, cusBCode, resourceVersion, null);
                    }
                }

                final ArrayList<String> parentsList = parentsListFromResource;

                aSTCore core = getCore(appContext);
                if (core == null) {
                    LogUtil.e("debug-role", "aSTCore == null");
                    // Without a core no role can be built, so INIT with an empty parent is stored
                    // and ERROR_CORE_NULL is reported.
                    finishWithCallback(appContext, null, ParentStatus.RoleType.INIT, "", RoleGenerateResult.ERROR_CORE_NULL);
                    return;
                }

                final String myPackage = appContext.getPackageName();
                // In the test environment this replaces parentsList in place before any later
                // check reads it.
                changeParentsForTest(appContext, myPackage, parentsList);

                // Ends the update as self-parent when this app is not in the parents list.
                if (judgeAndCreateParentSelf(appContext, core, oldRoleType, parentsList, myPackage)) {
                    LogUtil.i("debug-role", "selfParent");
                    return;
                }

                // Recorded before the WithSetParents helpers and select*Role run, since they
                // branch on it.
                mIsCoreInALML = isCoreInALML(context);
                // Only listed packages that are installed and expose the content provider are
                // passed to the core when it works out the root.
                mInstalledAndSupportAstCorePackageList = getInstalledAndSupportAstCorePackageList(appContext, parentsList);
                String rootApplicationPackageName = getRootApplicationPackageName(core, mInstalledAndSupportAstCorePackageList);

                // Entered when no valid root exists, or when this app supports id unification and
                // the root does not. Example: own version 9 and root version 8 takes this branch,
                // while root version 9 goes on to the ordinary case below.
                if (!(Util.isStringValid(rootApplicationPackageName) && !isParentUpdateForIdUnification(core, myPackage, rootApplicationPackageName))) {
                    // Outside au selection this app becomes the parent. Data is migrated from the
                    // root first only if the root has an ID set and both libraries are version 8
                    // or above; isSuccess changes only what doLogout does.
                    if (!isSelectAuParents(appContext)) {
                        LogUtil.i("debug-role", "not auPhone or CoreInALML or TestEnvironment");
                        if (Util.isStringValid(rootApplicationPackageName) && isIdSet(core, rootApplicationPackageName) && canDataMigration(core, rootApplicationPackageName, myPackage)) {
                            // A non-OK return from changeParent is handled the same way as
                            // onFailure.
                            if (core.changeParent(rootApplicationPackageName, myPackage, new GenericCallback<Void>() {
                                @Override
                                public void onSuccess(Void result) {
                                    changeParentInNonAU(appContext, core, oldParentPackage, myPackage, true);

                                }

                                @Override
                                public void onFailure(aSTCoreResult failureResult) {
                                    changeParentInNonAU(appContext, core, oldParentPackage, myPackage, false);
                                }
                            }) != aSTCoreResult.OK) {
                                changeParentInNonAU(appContext, core, oldParentPackage, myPackage, false);
                            }
                        } else {
                            changeParentInNonAU(appContext, core, oldParentPackage, myPackage, false);
                        }
                    } else {
                        // In au selection the first candidate that supports id unification becomes
                        // the new parent; it may be this app itself.
                        final String newParentPackage = getIdUnificationSupportParentInAuPhone(core);
                        // No candidate qualifies, so the previously stored role is kept and
                        // reported as SUCCESS.
                        if (newParentPackage == null) {
                            LogUtil.i("debug-role", "No packages to support idUnification");
                            finishWithCallback(appContext, createCurrentRole(appContext, oldRoleType), oldRoleType, oldParentPackage, RoleGenerateResult.SUCCESS);
                        } else if (Util.isStringValid(rootApplicationPackageName) && isIdSet(core, rootApplicationPackageName) && canDataMigration(core, rootApplicationPackageName, newParentPackage)) {
                            if (core.changeParent(rootApplicationPackageName, newParentPackage, new GenericCallback<Void>() {
                                @Override
                                public void onSuccess(Void result) {
                                    changeParentInAU(appContext, core, oldParentPackage, myPackage, newParentPackage, true);
                                }

                                @Override
                                public void onFailure(aSTCoreResult failureResult) {
                                    changeParentInAU(appContext, core, oldParentPackage, myPackage, newParentPackage, false);
                                }
                            }) != aSTCoreResult.OK) {
                                changeParentInAU(appContext, core, oldParentPackage, myPackage, newParentPackage, false);
                            }
                        } else {
                            changeParentInAU(appContext, core, oldParentPackage, myPackage, newParentPackage, false);
                        }

                    }
                    return;
                }

                // Ordinary case: the root is valid and compatible. This app becomes the parent if
                // it is the root, and otherwise a child of the root.
                if (myPackage.equals(rootApplicationPackageName)) {
                    LogUtil.i("debug-role", "Parent is not changed: own Parent");
                    finishWithCallback(appContext, createParentWithSetParents(appContext, core, myPackage), selectParentRole(), myPackage, RoleGenerateResult.SUCCESS);
                } else {
                    LogUtil.i("debug-role", "Parent is not changed: own Child");
                    finishWithCallback(appContext, createChildWithSetParents(appContext, core, rootApplicationPackageName), selectChildRole(), rootApplicationPackageName, RoleGenerateResult.SUCCESS);
                }
            }
        });
        return GetRoleResult.SUCCESS;
    }

    /**
     * Logs out the other packages, then always makes this app the parent, whether or not the
     * migration succeeded.
     */
    private void changeParentInNonAU(Context context, aSTCore core, String oldParentPackage, String myPackage, boolean isSuccess) {
        doLogout(core, oldParentPackage, myPackage, isSuccess);
        LogUtil.i("debug-role", "In Non au support idUnification own -> Parent");
        finishWithCallback(context, createParentWithSetParents(context, core, myPackage), selectParentRole(), myPackage, RoleGenerateResult.SUCCESS);
    }

    /**
     * The new parent may equal this app, which yields a parent role; otherwise this app becomes a
     * child of newParentPackage.
     */
    private void changeParentInAU(Context context, aSTCore core, String oldParentPackage, String myPackage, String newParentPackage, boolean isSuccess) {
        doLogout(core, oldParentPackage, newParentPackage, isSuccess);
        if (newParentPackage.equals(myPackage)) {
            LogUtil.i("debug-role", "In au support idUnification own -> Parent");
            finishWithCallback(context, createParentWithSetParents(context, core, myPackage), selectParentRole(), myPackage, RoleGenerateResult.SUCCESS);
        } else {
            LogUtil.i("debug-role", "In au support idUnification other -> Child");
            finishWithCallback(context, createChildWithSetParents(context, core, newParentPackage), selectChildRole(), newParentPackage, RoleGenerateResult.SUCCESS);
        }
    }

    /**
     * Asks the core for the login state of this one package.
     */
    private boolean isIdSet(aSTCore core, String packageName) {
        aSTLoginInfo aSTLoginInfo = new aSTLoginInfo();
        core.getLoginState(Collections.singletonList(packageName), aSTLoginInfo);
        int loginState = aSTLoginInfo.getLoginState();
        // Login states 0 and 5 count as no ID set
        if ((loginState == 0) || (loginState == 5)) {
            return false;
        }
        return true;
    }

    private aSTCore getCore(Context context) {
        if (mCore == null) {
            try {
                mCore = new aSTCore(context);
            } catch (aSTCoreException e) {
                LogUtil.printStackTrace(e);
                mCore = null;
            }
        }
        return mCore;
    }

    /**
     * True only on an auPhone that is not core-in-ALML, not a test environment and not
     * parent-self.
     */
    private boolean isSelectAuParents(Context context) {
        if (Util.isauPhone(context) && !isCoreInALML(context) && !Util.isTestEnvironment(context) && !Util.isParentSelf(context)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The core fills loginInfo for the given list, and its root package is read back; this may be
     * empty or null, which the callers check.
     */
    private String getRootApplicationPackageName(aSTCore core, List<String> parentsList) {
        aSTLoginInfo loginInfo = new aSTLoginInfo();
        core.getLoginState(parentsList, loginInfo);
        return loginInfo.getRootApplicationPackageName();
    }

    /**
     * INIT and any unlisted type yield null, and finish turns a null role into stored INIT.
     */
    private Role createCurrentRole(Context context, ParentStatus.RoleType roleType) {
        switch (roleType) {
            case ALML:
                return createALML(context);
            case PARENT:
                return createParent(context);
            case PARENT_SELF:
                return createParentSelf(context);
            case CHILD:
                return createChild(context);
            case PARENT_IN_ALML:
                return createParentInALML(context);
            case CHILD_IN_ALML:
                return createChildInALML(context);
            case INIT:
            default:
                break;
        }
        return null;
    }

    /**
     * Registers the parent with the core before the child role is returned; the ALML variant uses
     * the two-argument setParents with false.
     */
    private Role createChildWithSetParents(Context context, aSTCore core, String parentPackageFromCore) {
        if (mIsCoreInALML) {
            core.setParents(parentPackageFromCore, false);
            return createChildInALML(context);
        } else {
            core.setParents(parentPackageFromCore);
            return createChild(context);
        }
    }

    /**
     * The plain child passes true and the ALML child passes false to ChildRole.
     */
    private Role createChild(Context context) {
        if (mChild == null) {
            mChild = new ChildRole(context, true);
        }
        return mChild;
    }

    private Role createChildInALML(Context context) {
        if (mChildInALML == null) {
            mChildInALML = new ChildRole(context, false);
        }
        return mChildInALML;
    }

    /**
     * Mirrors createChildWithSetParents, with this app's own package registered as the parent.
     */
    private Role createParentWithSetParents(Context context, aSTCore core, String myPackage) {
        if (mIsCoreInALML) {
            core.setParents(myPackage, false);
            return createParentInALML(context);
        } else {
            core.setParents(myPackage);
            return createParent(context);
        }
    }

    /**
     * The three ParentRole variants differ only in their two flags: plain (true,false), ALML
     * (false,false) and self (false,true).
     */
    private Role createParent(Context context) {
        if (mParent == null) {
            mParent = new ParentRole(context, true, false);
        }
        return mParent;
    }

    private Role createParentInALML(Context context) {
        if (mParentInALML == null) {
            mParentInALML = new ParentRole(context, false, false);
        }
        return mParentInALML;
    }

    private Role createParentSelf(Context context) {
        if (mParentSelf == null) {
            mParentSelf = new ParentRole(context, false, true);
        }
        return mParentSelf;
    }

    /**
     * Stores the ALML type with an empty parent on every call, not only when the role is first
     * created.
     */
    private Role createALML(Context context) {
        if (mALML == null) {
            mALML = new ALMLEmuRole(context);
        }
        setRole(context, ParentStatus.RoleType.ALML, "");
        return mALML;
    }

    private ParentStatus.RoleType selectParentRole() {
        return mIsCoreInALML ? ParentStatus.RoleType.PARENT_IN_ALML : ParentStatus.RoleType.PARENT;
    }

    private ParentStatus.RoleType selectChildRole() {
        return mIsCoreInALML ? ParentStatus.RoleType.CHILD_IN_ALML : ParentStatus.RoleType.CHILD;
    }

    /**
     * True only for an ALML-static context that is also in core mode or declared as core-in-ALML
     * in its manifest.
     */
    private boolean isCoreInALML(Context context) {
        if (Util.isALMLStatic(context) && (Util.isAstCoreMode(context) || Util.isCoreInALMLByManifest(context))) {
            return true;
        }
        return false;
    }

    /**
     * A null role forces INIT with an empty parent, so the stored parent is never left without a
     * role. Setting END here lets the next update start.
     */
    private void finish(Context context, Role role, ParentStatus.RoleType roleType, String parentPackage) {
        if (null == role) {
            roleType = ParentStatus.RoleType.INIT;
            parentPackage = "";
        }
        setRole(context, roleType, parentPackage);
        mRoleUpdateState = RoleUpdateState.END;
    }

    /**
     * State is saved before callbacks run, so callbacks reading ParentStatus see the new values.
     * Clearing the list means each queued callback fires once.
     */
    private void finishWithCallback(Context context, Role role, ParentStatus.RoleType roleType, String parentPackage, int errorResult) {
        finish(context, role, roleType, parentPackage);
        synchronized (mCallbacks) {
            for (IGetRoleCallback tempCallback : mCallbacks) {
                tempCallback.onResult(role, errorResult);
            }
            mCallbacks.clear();
        }
    }

    /**
     * Keeps ParentStatus and LoginManager in step; LoginManager is updated only if getInstance
     * returns one.
     */
    private void setRole(Context context, ParentStatus.RoleType roleType, String parentPackage) {
        mParentStatus.setRoleType(context, roleType);
        mParentStatus.setParent(context, parentPackage);
        LoginManager loginManager = LoginManager.getInstance();
        if (loginManager != null) {
            loginManager.setParentPackageName(parentPackage);
        }
    }

    /**
     * Keeps the list order and drops any package that is not installed or lacks the content
     * provider.
     */
    private ArrayList<String> getInstalledAndSupportAstCorePackageList(Context context, ArrayList<String> parentsList) {
        ArrayList<String> installedAndSupportAstCorePackageList = new ArrayList<String>();
        for (String packageName : parentsList) {
            if (Util.isPackageInstalled(context, packageName) && Util.isContentProviderExist(context, packageName)) {
                installedAndSupportAstCorePackageList.add(packageName);
            }
        }
        return installedAndSupportAstCorePackageList;
    }

    /**
     * True only when au selection applies, the core is available and no candidate package supports
     * id unification.
     */
    public boolean isParentUpdateNeededInAu(Context context) {
        boolean isParentUpdate = false;
        if (!isSelectAuParents(context)) {
            return isParentUpdate;
        }
        aSTCore core = getCore(context);
        if (null == core) {
            return isParentUpdate;
        }

        if (getIdUnificationSupportParentInAuPhone(core) == null) {
            isParentUpdate = true;
        }
        return isParentUpdate;
    }

    /**
     * Example: own version 9 and parent version 8 gives true; both 9, or own 8, gives false.
     */
    private boolean isParentUpdateForIdUnification(aSTCore core, String myPackage, String parentPackage) {
        if (isSupportIdUnification(core, myPackage) && !isSupportIdUnification(core, parentPackage)) {
            return true;
        }
        return false;
    }

    /**
     * Both libraries must be version 8 or above: versions 8 and 9 allow migration, while 7 and 9
     * do not.
     */
    private boolean canDataMigration(aSTCore core, String fromPackage, String toPackage) {
        aSTLibrary.Info fromInfo = core.getLibraryInfo(fromPackage);
        aSTLibrary.Info toInfo = core.getLibraryInfo(toPackage);
        if (fromInfo.version >= 8 && toInfo.version >= 8) {
            return true;
        }
        return false;
    }

    /**
     * Reads the library version the core reports for the package; version 9 or above counts as
     * support.
     */
    private boolean isSupportIdUnification(aSTCore core, String packageName) {
        aSTLibrary.Info info = core.getLibraryInfo(packageName);
        return (info.version >= 9);
    }

    /**
     * Logout and its notification happen only when the previous role was linked to another app
     * (PARENT, CHILD or an ALML variant). ALML, PARENT_SELF and INIT skip straight to self-parent.
     */
    private boolean judgeAndCreateParentSelf(Context context, aSTCore core, ParentStatus.RoleType roleType, ArrayList<String> ParentsList, String myPackage) {
        if (!ParentsList.contains(myPackage)) {
            if (roleType.equals(ParentStatus.RoleType.PARENT) || roleType.equals(ParentStatus.RoleType.CHILD) || roleType.equals(ParentStatus.RoleType.PARENT_IN_ALML) || roleType.equals(ParentStatus.RoleType.CHILD_IN_ALML)) {
                core.auIDLogout(Collections.singletonList(myPackage));
                auLoginManager.getInstance().notifyAppLogout();
            }
            finishWithCallback(context, createParentSelf(context), ParentStatus.RoleType.PARENT_SELF, myPackage, RoleGenerateResult.SUCCESS);
            return true;
        }
        return false;
    }

    /**
     * Returns the first supporting candidate in the static list order, or null if none qualifies.
     */
    private String getIdUnificationSupportParentInAuPhone(aSTCore core) {
        for (String packageName : PARENT_PACKAGES_IN_AUPHONE_AND_AUSIM) {
            if (isSupportIdUnification(core, packageName)) {
                return packageName;
            } else {
                continue;
            }
        }
        return null;
    }

    /**
     * Example: installed [A,B], old parent C, new root A. On success [B,C] is logged out. On
     * failure [A,B,C] is logged out and the app is told of the logout.
     */
    private void doLogout(aSTCore core, String oldParentPackage, String newRootPackage, boolean isSuccess) {
        ArrayList<String> installedAndSupportAstCorePackage = new ArrayList<>();
        installedAndSupportAstCorePackage.addAll(mInstalledAndSupportAstCorePackageList);
        if (Util.isStringValid(oldParentPackage) && !installedAndSupportAstCorePackage.contains(oldParentPackage)) {
            installedAndSupportAstCorePackage.add(oldParentPackage);
        }
        if (isSuccess) {
            installedAndSupportAstCorePackage.remove(newRootPackage);
        }
        core.auIDLogout(installedAndSupportAstCorePackage);
        if (!isSuccess) {
            auLoginManager.getInstance().notifyAppLogout();
        }
    }

    /**
     * Does nothing if no core can be created.
     */
    public void auIDLogout(Context context, ArrayList<String> list) {
        aSTCore core = getCore(context);
        if (null != core) {
            core.auIDLogout(list);
        }
    }

    private boolean existTestEnvironmentPackageFile(Context context) {
        return FileUtil.existFile(context, TEST_ENVIRONMENT_PACKAGE_NAME, 2);
    }

    /**
     * On a JSON error the exception is logged and the entries added so far are returned, which is
     * an empty list if the top level fails to parse.
     */
    private ArrayList<String> getTestEnvironmentPackageList(Context context) {
        ArrayList<String> ret = new ArrayList<>();
        try {
            String text = FileUtil.loadTextFileFromAsset(context, TEST_ENVIRONMENT_PACKAGE_NAME);
            JSONObject json = new JSONObject(text);
            JSONArray array = json.getJSONArray("packages");
            for (int i = 0; i < array.length(); ++i) {
                ret.add(array.getString(i));
            }
        } catch (JSONException e) {
            LogUtil.printStackTrace(e);
        }

        return ret;
    }

    /**
     * Example: if there is no asset file, or it lists no packages, parentsList becomes
     * [myPackage], so judgeAndCreateParentSelf does not trigger. Outside the test environment the
     * list is left unchanged.
     */
    private void changeParentsForTest(Context context, String myPackage, ArrayList<String> parentsList) {
        if (Util.isTestEnvironment(context)) {
            ArrayList<String> ret = new ArrayList<>();
            if (existTestEnvironmentPackageFile(context)) {
                ret = getTestEnvironmentPackageList(context);
                if (ret.size() == 0) {
                    ret.add(myPackage);
                }
            } else {
                ret.add(myPackage);
            }
            parentsList.clear();
            parentsList.addAll(ret);
        }
    }
}
