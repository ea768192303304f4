/*
 * Shows a checkable app list for the easy setup and restore screens, keeping each row's check
 * choice as an integer state on its EasySettingAppInfo item rather than in the recycled row view.
 * getView lets the superclass build the row, then setCheckBox shows or hides the checkbox from the
 * app's install flag and resolves the state. A click on the box goes through OnClickRow, which
 * flips the state, updates the box and notifies mListener. State 1 means unchecked and 2 checked,
 * while 0 and 3 defer to the shared mAllSelectType flag, so setAllSelect can re-point every row at
 * that flag at once.
 */
package com.lanretix.market.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.lanretix.market.R;
import com.lanretix.market.data.ApplicationInfo;
import com.lanretix.market.easysetting.EasySettingAppInfo;
import com.lanretix.market.util.KPackageManager;

/**
 * @brief   かんたん設定/かんたん復元 ListView 表示Adapter.
 *
 */
public class EasySettingListAdapter extends DefaultLoadMoreArrayAdapter<EasySettingAppInfo> {
    /**
     * Used only by updateLocalVersion to read installed version codes; created once in the
     * constructor.
     */
    private KPackageManager pm = null;
    /**
     * Only stored and returned through its getter and setter; no other method here reads it.
     */
    private String provideTarget = null;

    // 全て選択したかの状態確認.
    private boolean mAllSelectType = false;
    /**
     * コンストラクタ.
     */
    public EasySettingListAdapter(Context context, int resourceId) {
        super(context, resourceId);
        pm = new KPackageManager(context);
    }

    /**
     * ProvideTargetを設定します.
     *
     * @param	provideTarget ProvideTarget
     */
    public void setProvideTarget(String provideTarget) {
        this.provideTarget = provideTarget;
    }

    /**
     * ProvideTargetを取得します.
     *
     * @return	ProvideTarget
     */
    public String getProvideTarget() {
        return provideTarget;
    }

    /**
     * ビューを取得します.
     *
     * @param	position ポジション
     * @param	convertView ビュー
     * @param	parent 親ビュー
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // かんたん設定のアプリリスト表示処理（通常の表示処理の後に独自処理を行う）
        View view = super.getView(position, convertView, parent);
        // 表示するアイコンを変更.
        setCheckBox(position, view);
        // setCheckBox may have rewritten the item's state while binding, for example turning a 3
        // into 1 or 2, so display alone can change what getCheck reports.
        return view;
    }

    /**
     * Left empty; per-row check handling is done in setCheckBox after super.getView instead.
     */
    @Override
    public void setViewInfo(int position, View layout, EasySettingAppInfo info) {
    }
    /**
     * バージョン最新化処理.
     *
     */
    public void updateLocalVersion() {
        int max = getArrayCount();

        // Walks every loaded item and stores the installed version code that KPackageManager
        // reports for its package; items without app info are skipped.
        for (int i=0; i<max; i++) {
            EasySettingAppInfo a_info =  getItem(i);
            ApplicationInfo info = a_info.getAppInfo();
            if (info != null) {
                int local = pm.getVersionCodeWithStub(info.getPackageName());
                info.setLocalVersionCode(local);
            }
        }
    }


    /** 全選択/解除設定処理.
     * @param    Boolean    選択か解除のかの情報保持の値  true:選択状態 / false:解除状態
     *
     */
    public void setAllSelect(boolean flag) {
        mAllSelectType = flag;

        // リストの項目チェック設定値を反映させる
        int max = getArrayCount();
        // Every item is reset to 3, so its box follows the new flag on the next getView or
        // getCheck, and choices made by hand are lost; views are not redrawn here.
        for (int i=0; i<max; i++) {
            EasySettingAppInfo item = getItem(i);
            item.setCheckInstallState(3);
        }
    }

    /** 全選択/解除設定処理(タッチで変更時).
     * @param Boolean    選択か解除のかの情報保持の値  true:選択状態 / false:解除状態
     *
     */
    public void setAllSelectStateChange(boolean flag) {
        // Only stores the flag, so rows set by hand to 1 or 2 keep their choice and only rows
        // still in state 0 or 3 follow it.
        mAllSelectType = flag;
    }

    /** 全選択/解除設定状況取得処理.
     * @return    Boolean    選択か解除のかの情報保持の値  true:選択状態 / false:解除状態
     *
     */
    public boolean getAllSelect() {
        return mAllSelectType;
    }


    /**
     * アプリリスト・チェックボックス情報取得処理.
     *
     * @param  インデックス
     * @return boolean チェック状態
     *
     *
     */
    public boolean getCheck(int index) {
        // Negative indexes, indexes past the end and any index on an empty list all report
        // unchecked.
        if (index < 0 || getArrayCount() <= index) {
            return false;
        }

        // Meaning of the state values in this class: 0 and 3 follow the all-select flag, 1 is
        // unchecked and 2 is checked. Here both 0 and 3 use the flag.
        boolean onOff = false;
        EasySettingAppInfo easySettingAppInfo =  getItem(index);
        int checkInstallState = easySettingAppInfo.getCheckInstallState();
        switch (checkInstallState) {
            case 1:
                // チェック解除
                onOff = false;
                break;
            case 2:
                // チェック
                onOff = true;
                break;
            case 0:
            case 3:
                // 全選択/解除の状態に従う
                onOff = mAllSelectType;
                break;
        }

        // Example: with the flag true a row in state 3 reports true and one in state 1 false; any
        // state outside 0 to 3 leaves false.
        return onOff;
    }

    /**
     * アプリリスト・チェックボックス設定変更処理.
     *
     * @param  String 変更アプリケーションID
     *
     *
     */
    public void setCheckBoxStateOn(String apllicationId) {
        // Marks each item whose application ID matches as checked (state 2), so duplicates are all
        // marked; null items and items without app info are skipped, and an unmatched ID changes
        // nothing.
        int max = getArrayCount();
        for (int i=0; i<max; i++) {
            EasySettingAppInfo item = getItem(i);
            if (item != null) {
                ApplicationInfo info = item.getAppInfo();

                if (info != null) {
                    if (info.getApplicationId().equals(apllicationId)) {
                        // 同値の場合はチェック状態にする
                        item.setCheckInstallState(2);
                    }
                }
            }
        }
    }
    /**
     * アプリリストチェック設定変更処理.
     *
     * @param	position ポジション
     * @param	layout リストのレイアウト
     */
    private void setCheckBox(int position, View layout) {
        EasySettingAppInfo easySettingAppInfo =  getItem(position);


        // With no item at this position the row is left as the superclass built it.
        if (easySettingAppInfo == null) {
            return;
        }

        ApplicationInfo info = easySettingAppInfo.getAppInfo();
        int checkInstallState = easySettingAppInfo.getCheckInstallState();
        CheckBox checkBox = (CheckBox)layout.findViewById(R.id.install_check);

        if (checkBox == null) {
            return;
        }
        // The box is kept unfocusable so it does not take focus away from the list row.
        checkBox.setFocusable(false);
        checkBox.setFocusableInTouchMode(false);

        String install_flg = (info != null) ? info.getInstall_flg() : null;
        // With no app info or no install flag the row shows neither box nor installed icon, and
        // the item is forced to state 1 so getCheck reports it unchecked.
        if (install_flg == null) {
            layout.findViewById(R.id.install_check_area).setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
            layout.findViewById(R.id.list_icon_installed).setVisibility(View.GONE);
            easySettingAppInfo.setCheckInstallState(1);
            checkBox.setChecked(false);
            return;
        }

        // インストール済みの場合は、チェックボックスを非表示としインストール済みアイコンを表示する.
        if (install_flg.equals("2")) {
            layout.findViewById(R.id.install_check_area).setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
            layout.findViewById(R.id.list_icon_installed).setVisibility(View.VISIBLE);
            // Forcing state 1 means installed apps never count as selected, even after
            // setAllSelect(true).
            easySettingAppInfo.setCheckInstallState(1);
            checkBox.setChecked(false);
            return;
        } else {
            // Any other flag value shows the box and hides the installed icon.
            layout.findViewById(R.id.install_check_area).setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.VISIBLE);
            layout.findViewById(R.id.list_icon_installed).setVisibility(View.GONE);
        }

        // チェックボックスのmAllSelectTypeがtrueもしくは、falseになる
        boolean onOff = false;
        // States 0 and 3 are fixed here into 2 or 1 from the current flag, e.g. flag true turns 3
        // into 2, so a row that has been shown no longer follows later setAllSelectStateChange
        // calls.
        switch (checkInstallState) {
            case 0:
            case 3:
                onOff = mAllSelectType;
                // 全選択/解除の状態を項目の状態に反映する
                if (onOff == true) {
                    easySettingAppInfo.setCheckInstallState(2);
                } else {
                    easySettingAppInfo.setCheckInstallState(1);
                }
                break;
            case 1:
                // 解除
                onOff = false;
                break;
            case 2:
                // 選択
                onOff = true;
                break;
        }

        checkBox.setChecked(onOff);
        // A new listener on each bind carries this position and row, so a recycled view acts on
        // the item it was last bound to.
        checkBox.setOnClickListener(new OnClickRow(position, layout));
    }

    /**
     * リストアイコンを選択した時の処理を設定します.
     *
     * @param	position ポジション
     * @param	row_view リストのレイアウト
     */
    private class OnClickRow implements View.OnClickListener {
        private int m_Position = 0;
        private View m_RowView = null;

        OnClickRow(int position, View row_view) {
            m_Position = position;
            m_RowView = row_view;
        }

        @Override
        public void onClick(View v) {
            // リストアイコン
            boolean onOff = false;
            // Toggles against the stored state: 1 becomes checked, 2 unchecked, and 0 or 3 take
            // the opposite of the flag, e.g. flag false with state 3 gives checked.
            EasySettingAppInfo easySettingAppInfo =  getItem(m_Position);
            int checkInstallState = easySettingAppInfo.getCheckInstallState();

            switch (checkInstallState) {
                case 0:
                    // 未設定の場合
                    onOff = !mAllSelectType;
                    break;
                case 1:
                    // チェック解除されている場合
                    onOff = true;
                    break;
                case 2:
                    // チェックされている場合
                    onOff = false;
                    break;
                case 3:
                    // 全選択/解除の状態を反転する
                    onOff = !mAllSelectType;
                    break;
            }

            // The result is always stored as 2 or 1, so the row stops following the all-select
            // flag.
            if (onOff) {
                getItem(m_Position).setCheckInstallState(2);
            } else {
                getItem(m_Position).setCheckInstallState(1);
            }


            // Updates the box in the row view captured when the listener was bound.
            CheckBox checkbox = (CheckBox)m_RowView.findViewById(R.id.install_check);
            checkbox.setChecked(onOff);

            // Called after the new state is stored, so the listener can read it back through
            // getCheck.
            if (mListener != null) {
                mListener.onCheck();
            }
        }
    }
}
