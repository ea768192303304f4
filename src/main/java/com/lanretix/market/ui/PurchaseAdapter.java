/*
 * Shows a user's purchased apps and app packs in an expandable list and lets some single apps be
 * hidden from it. Items are kept in four lists, split by single app versus pack and monthly versus
 * other price types. A flat group position maps across the lists in a fixed order. Only packs have
 * children, which are their packed apps. Group rows reuse recycled views but inflate a new layout
 * when the cached holder was built for the other item kind. A delete button on eligible single
 * apps starts a SET_APP_HIDDEN task; on success the app is removed and the list refreshed.
 */
package com.lanretix.market.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanretix.market.R;
import com.lanretix.market.dialog.DialogManager;
import com.lanretix.market.dialog.DialogParameter;
import com.lanretix.market.dialog.DialogType;
import com.lanretix.market.exception.AppException;
import com.lanretix.market.exception.TelegramException;
import com.lanretix.market.logic.LogicCallback;
import com.lanretix.market.logic.LogicManager;
import com.lanretix.market.logic.LogicParameter;
import com.lanretix.market.logic.LogicType;
import com.lanretix.market.util.KLog;
import com.lanretix.market.util.KPackageManager;
import com.lanretix.market.util.KStringUtil;

import java.util.ArrayList;
import java.util.List;

public class PurchaseAdapter extends BaseExpandableListAdapter {
	private static final String TAG = "PurchaseAdapter";

	/**
	 * Records which layout a group row's holder was built for, and which kind a GroupItem was
	 * built as.
	 */
	public enum APP_TYPE {
		TYPE_NONE, TYPE_SINGLEAPP, TYPE_PACKAPP
	}

	/**
	 * Spacing between group IDs, so child IDs can sit between them: group 2 has ID 2000 and its
	 * children 2001, 2002 and so on.
	 */
	private static final int MAX_CHILD_COUNT = 1000;

	/**
	 * Price types that send an item to its monthly list in addSingleApp and addAppPack;
	 * getGroupView also counts both as monthly when deciding whether to show the delete button.
	 */
	private static final int PRICE_TYPE_MONTHLY = 4;
	private static final int PRICE_TYPE_PACK_MONTHLY = 6;

	private final List<SingleApp> mSingleApps = new ArrayList<SingleApp>();
	private final List<SingleApp> mSingleAppsMonthly = new ArrayList<SingleApp>();
	private final List<AppPack> mAppPacks = new ArrayList<AppPack>();
	private final List<AppPack> mAppPacksMonthly = new ArrayList<AppPack>();
	/**
	 * The array order is the display order: monthly packs, then monthly single apps, then other
	 * packs, then other single apps. getGroup walks this array, and getGroupCount sums the same
	 * four lists.
	 */
	private final List<?> mList[] = { mAppPacksMonthly, mSingleAppsMonthly, mAppPacks, mSingleApps };
	private LayoutInflater mInflater = null;
	
	private LogicManager mLogicManager = null;
	private KPackageManager mPm = null;

	/**
	 * Cached child views of a group row. For pack rows only icon, name, author and price are
	 * filled. The type field is left unset by makeViewHolder and set in getGroupView after each
	 * bind.
	 */
	private class GroupViewHolder {
		ImageView icon;
		TextView name;
		TextView author;
		TextView price;
		TextView shoulder;
		ImageView certifiedIcon;
		ImageView topay;
		APP_TYPE type;
	}

	private class ChildViewHolder {
		ImageView icon;
		TextView name;
	}
	
	/**
	 * The inflater, logic manager and package manager are all needed by getGroupView and the
	 * delete callback.
	 */
	public PurchaseAdapter(Context context, LogicManager logicManager) {
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLogicManager = logicManager;
		
		mPm = new KPackageManager(context);
	}

    /**
     * Only price type 4 goes to the monthly list; every other value, including 0, goes to
     * mSingleApps. Duplicates are kept, because each call appends.
     */
    public void addSingleApp(SingleApp app) {
    	if (app.getPriceType() == PRICE_TYPE_MONTHLY) {
    		mSingleAppsMonthly.add(app);
    	}
    	else {
    		mSingleApps.add(app);
    	}
    }

    /**
     * Only price type 6 goes to the monthly pack list. Callers should call notifyDataSetChanged
     * after adding.
     */
    public void addAppPack(AppPack pack) {
    	if (pack.getPriceType() == PRICE_TYPE_PACK_MONTHLY) {
    		mAppPacksMonthly.add(pack);
    	}
    	else {
    		mAppPacks.add(pack);
    	}
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
    	Object group = getGroup(groupPosition);
    	if (group instanceof AppPack) {
    		return ((AppPack)group).getApp(childPosition);
    	}
    	return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Group 3, child 4 gives 3 × 1000 + 4 + 1 = 3005. The +1 keeps child 0 from sharing the
        // group's own ID 3000. IDs stay inside the group's range only while childPosition is below
        // 999.
        return (groupPosition * MAX_CHILD_COUNT) + childPosition + 1;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;
        ChildViewHolder holder;

        // Recycled child views keep their holder in the view tag, so findViewById runs once per
        // inflated view.
        if (view == null) {
            view = mInflater.inflate(R.layout.purchase_child, null);

            holder = new ChildViewHolder();
            holder.icon = (ImageView)view.findViewById(R.id.icon);
            holder.name = (TextView)view.findViewById(R.id.name);
            view.setTag(holder);
        } else {
            holder = (ChildViewHolder)view.getTag();
        }

        Object child = getChild(groupPosition, childPosition);
        // Non-packed children, such as the null returned for single apps, leave the recycled
        // view's old icon and name as they were.
        if (child instanceof PackedApp) {
        	PackedApp app = (PackedApp)child;

        	holder.icon.setImageBitmap(app.getIcon());
            // Clears the drawable's callback so the drawable keeps no reference back to this
            // ImageView.
            if (holder.icon.getDrawable() != null) {
                holder.icon.getDrawable().setCallback(null);
            }
            holder.name.setText(app.getName());
        }

        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
    	// Must agree with getChild: a pack reports its app count and anything else reports 0.
    	Object group = getGroup(groupPosition);
    	if (group instanceof AppPack) {
    		return ((AppPack)group).getAppCount();
    	}
    	return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
    	// The running sum end marks where list i stops. With sizes 2, 1, 0, 3, position 3 moves
    	// past list 0 (end 2) and list 1 (end 3). Empty list 2 is skipped because end stays 3.
    	// List 3 then gives end 6 > 3, so the result is mSingleApps.get(3 - 3). Positions at or
    	// beyond the total return null.
    	int end = 0;
    	int start = 0;
    	for (int i = 0; i < mList.length; i++) {
    		end += mList[i].size();
    		if (end > groupPosition) {
    			return mList[i].get(groupPosition - start);
    		}
    		start = end;
    	}
    	return null;
    }

    @Override
    public int getGroupCount() {
        return mSingleApps.size() + mSingleAppsMonthly.size() + mAppPacks.size() + mAppPacksMonthly.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // A multiple of MAX_CHILD_COUNT; see getChildId.
        return groupPosition * MAX_CHILD_COUNT;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        GroupViewHolder holder;

        // The group is fetched before inflating because the layout choice depends on whether it is
        // a SingleApp.
        final Object group = getGroup(groupPosition);
        if (view == null) {
        	if( group instanceof SingleApp ){
        		view = mInflater.inflate(R.layout.application_item, null);
        	}
        	else{
        		view = mInflater.inflate(R.layout.purchase_apppack, null);
        	}

            // The new holder's type is still null here, so the mismatch check below cannot fire
            // until the type is set at the end of this bind.
            holder = makeViewHolder( group , view);
            view.setTag(holder);
        } else {
            holder = (GroupViewHolder)view.getTag();
        }

        // A null group, for a position beyond the list, skips all binding and returns the view
        // unchanged.
        if (group instanceof GroupItem) {
            GroupItem item = (GroupItem)group;

            // A recycled view may come from a row of the other kind, whose layout lacks the view
            // IDs this bind needs. In that case the row is re-inflated and gets a fresh holder
            // instead of reusing the old one.
            if (((group instanceof AppPack) && (holder.type == APP_TYPE.TYPE_SINGLEAPP))
            		|| ((group instanceof SingleApp) && (holder.type == APP_TYPE.TYPE_PACKAPP))) {
                // View Holder更新	
                if( group instanceof SingleApp ){
                	view = mInflater.inflate(R.layout.application_item, null);
                }
                else{
                	view = mInflater.inflate(R.layout.purchase_apppack, null);
                }
                

                holder = makeViewHolder( group, view );
                
                view.setTag(holder);
            }

            holder.name.setText(item.getName());
            holder.author.setText(item.getAuthor());

            // 価格設定
            int price = KStringUtil.parseInt(item.getPrice(), 0);
            int amount = KStringUtil.parseInt(item.getAmount(), 0);
            // Price and amount strings are parsed to ints and passed with the price type to build
            // the displayed text. The label is allowed to wrap and is centred.
            String priceText = KStringUtil.getPriceText(view.getContext(), price, item.getPriceType(), amount, true);
            holder.price.setSingleLine(false);
            holder.price.setGravity(Gravity.CENTER);
            holder.price.setText(priceText);

            // アイコン設定
            if (group instanceof AppPack) {
                // パック識別アイコンを設定
                holder.icon.setImageResource(R.drawable.package_icon);
                if (holder.icon.getDrawable() != null) {
                    holder.icon.getDrawable().setCallback(null);
                }
                holder.type = APP_TYPE.TYPE_PACKAPP;
            }
            else {

                
                // These views are looked up on every bind, not cached in the holder. The price
                // view is made visible again each time so a recycled row shows the price.
                ImageView appitem_pac = (ImageView)view.findViewById(R.id.appitem_pac);
                appitem_pac.setVisibility( View.GONE );

                TextView tv_appitem_price  = (TextView)view.findViewById(R.id.appitem_price);
                tv_appitem_price.setVisibility( View.VISIBLE );

                holder.certifiedIcon.setVisibility( View.GONE );

            	// The constant is compared first, so a null topay value counts as false and hides
            	// the icon.
            	if( "true".equals( item.getTopay() ) ) {
            	    holder.topay.setVisibility( View.VISIBLE );
            	} else {
                    holder.topay.setVisibility( View.GONE );
            	}

            	// A null bitmap leaves the icon empty, and the drawable check below then skips the
            	// callback reset.
            	holder.icon.setImageBitmap(item.getIcon());
                if (holder.icon.getDrawable() != null) {
                    holder.icon.getDrawable().setCallback(null);
                }

                holder.shoulder.setText( item.getShoulder());
                holder.type = APP_TYPE.TYPE_SINGLEAPP;

                // Plain GroupItem rows stop here; only SingleApp rows get the delete-button logic.
                if (group instanceof SingleApp) {
                    final SingleApp app = (SingleApp) group;
                    KLog.d( TAG, app.getName() + " / " + app.getPackageName() );

                    // exists holds the result of KPackageManager's check on this app's package
                    // name. It gates both the click handler and the button's visibility.
                    boolean exists = mPm.existsPackageWithStub(app.getPackageName(), true);

                    // True only for price types 1, 2 or 3.
                    boolean isPacket = ( app.getPriceType() == 1 || app.getPriceType() == 2 || app.getPriceType() == 3 ) ? true : false;

                    final Button delete = (Button)view.findViewById(R.id.purchase_list_delete_app);
                    // The click handler is attached only when isPacket is true and exists is
                    // false. Otherwise the listener is cleared, because a recycled button could
                    // still hold the handler from an earlier row.
                    if( true == isPacket && false == exists ){
                        try{

                            // The app is stored in the button's tag and read back in onClick, so
                            // the handler always acts on the app last bound to this button.
                            delete.setTag(app);
                            delete.setOnClickListener( new View.OnClickListener(){
                                @Override
                                public void onClick(View v) {

                                    final SingleApp singleApp = (SingleApp)v.getTag();

                                    // The application_id parameter passes the app's ID to the
                                    // SET_APP_HIDDEN task.
                                    LogicParameter param = new LogicParameter();
                                    param.put("application_id", singleApp.getId());
                                    KLog.d( TAG, "マイアプリから削除がクリック：" + singleApp.getId() + " / " + singleApp.getPackageName() );

                                    mLogicManager.interruptStart(LogicType.SET_APP_HIDDEN, new LogicCallback() {

                                        @Override
                                        public void taskEndCallback(LogicType type, LogicParameter param) throws AppException {

                                            // Any non-zero result code leaves the lists untouched,
                                            // so the row stays visible.
                                            if (param.getResultCode() != 0) {
                                                KLog.e(TAG, "SET_APP_HIDDEN end. / error : " + String.valueOf(param.getResultCode()));
                                                return;
                                            }

                                            KLog.d(TAG, "SET_APP_HIDDEN end.");

                                            // indexOf falls back to Object.equals, which GroupItem
                                            // does not override, so only this exact instance is
                                            // removed. mSingleApps is searched first, then the
                                            // monthly list.
                                            int index = mSingleApps.indexOf(singleApp);
                                            if( index >= 0 ){
                                                mSingleApps.remove(index);
                                            } else {
                                                index = mSingleAppsMonthly.indexOf(singleApp);
                                                if( index >= 0 ){
                                                    mSingleAppsMonthly.remove(index);
                                                }
                                            }

                                            //表示を更新する
                                            notifyDataSetChanged();
                                        }

                                        @Override
                                        public void taskCancelCallback(LogicType type, LogicParameter param) {
                                            // Cancellation only closes the sending dialog and, for
                                            // a few result codes, shows an error. The lists are
                                            // not changed.
                                            KLog.e(TAG, "SET_APP_HIDDEN end. / error : taskCancelCallback");

                                            // 送信中ダイアログを閉じる
                                            DialogManager dialogManager = DialogManager.getInstance();
                                            dialogManager.finished(DialogType.SEND_PROGRESS);

                                            // A null parameter means there is no result code to
                                            // check, so no error dialog is shown.
                                            if (param == null) {
                                                return;
                                            }

                                            // エラーダイアログを表示させるか
                                            boolean showErrorDialog = false;

                                            // Only these six server result codes raise an error
                                            // dialog; any other code is only logged.
                                            switch (param.getResultCode()) {
                                            case 501:
                                            case 536:
                                            case 567:
                                            case 589:
                                            case 533:
                                            case 534:
                                                showErrorDialog = true;
                                                break;
                                            }

                                            if (showErrorDialog) {

                                                DialogParameter dialogParam = new DialogParameter();
                                                // The server result code travels to the ERROR dialog
                                                // inside a TelegramException under the key
                                                // KEY_EXCEPTION.
                                                TelegramException te = new TelegramException();
                                                te.serverResultCode = param.getResultCode();
                                                dialogParam.put("KEY_EXCEPTION", te);
                                                dialogManager.showDialog(DialogType.ERROR, null, dialogParam);
                                            }
                                        }
                                    }, param);
                                }
                            });
                        }
                        catch( Exception e ){
                            e.printStackTrace();
                            KLog.e( TAG, "Exception : " + e.getMessage());
                        }
                    }
                    else{
                        // This GONE may be overridden by the visibility check below, which decides
                        // the final state.
                        delete.setVisibility( View.GONE);
                        delete.setOnClickListener(null);
                    }

                    if(null != delete){

                        // The button is shown only when the public flag is "1", the delete flag is
                        // not "9", the package check is false, the price type is neither 4 nor 6,
                        // and the app is neither SDA nor an STB preset. The string comparisons are
                        // null-safe because the constants are on the left.
                        boolean isPublic = "1".equals(app.getPublicFlag());
                        boolean isDeleted = "9".equals(app.getDelFlag());
                        boolean isMonthly = (app.getPriceType() == PRICE_TYPE_MONTHLY) || (app.getPriceType() == PRICE_TYPE_PACK_MONTHLY);

                        if( isPublic && (! isDeleted) && (! exists) && ( ! isMonthly ) && ( ! app.isSda()) && ! app.isStbPreset() ) {
                            delete.setVisibility(View.VISIBLE);
                        }
                        else{
                            delete.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        return view;
    }	

    @Override
    public boolean hasStableIds() {
        // False because IDs come from positions, which shift when getGroup's lists change.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Shared data for a group row, used for both single apps and packs. Prices and amounts are
     * kept as strings and only parsed when a row is bound.
     */
    public static class GroupItem {
        private String mId;
        private String mName;
        private String mAuthor;
        private String mPrice;
        private int mPriceType = 0;
        private String mAmount;
        private Bitmap mIcon = null;
        private String mRateAverage;
        private String mShoulder;
        private APP_TYPE mType;
        private String certified = null;
        private String topay = null;
        
		public GroupItem() {
		}
		
		/**
		 * Pack form: it sets the basic fields and marks the item TYPE_PACKAPP. Rating, shoulder,
		 * certified and topay stay null.
		 */
		public GroupItem(
				String appId,
				String appName,
				String authorName,
				String price,
				int priceType,
				String amount ) {
			
			setId(appId);
			setName(appName);
			setAuthor(authorName);
			setPrice(price);
			setPriceType(priceType);
			setAmount(amount);

			setType( APP_TYPE.TYPE_PACKAPP );
		}

        /**
         * Single-app form: it marks the item TYPE_SINGLEAPP and also stores rating average,
         * shoulder, certified and topay.
         */
        public GroupItem(
        		String appId,
        		String appName,
        		String authorName,
        		String price,
        		int priceType,
        		String rate,
        		String rateAverage,
        		String shoulder,
				String certified,
				String topay,
				String amount ) {

        	setId(appId);
            setName(appName);
            setAuthor(authorName);
            setPrice(price);
            setPriceType(priceType);
            setAmount(amount);
            setRateAverage(rateAverage);
            setShoulder(shoulder);
            setType( APP_TYPE.TYPE_SINGLEAPP );
            setCertified( certified );
            setTopay( topay );
        }

        public String getId() {
            return mId;
        }

        public void setId(String id) {
            mId = id;
        }

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            mName = name;
        }
        public String getAuthor() {
            return mAuthor;
        }

        public void setAuthor(String author) {
            mAuthor = author;
        }

        public String getPrice() {
            return mPrice;
        }

        public void setPrice(String price) {
            mPrice = price;
        }

        public int getPriceType() {
            return mPriceType;
        }
        
        public String getAmount() {
            return mAmount;
        }
        
        public void setAmount(String amount) {
            mAmount = amount;
        }

        public void setPriceType(int type) {
            mPriceType = type;
        }

        public Bitmap getIcon() {
            return mIcon;
        }

        public void setIcon(Bitmap icon) {
            mIcon = icon;
        }

        public String getRateAverage() {
            return mRateAverage;
        }

        public void setRateAverage(String rate) {
            mRateAverage = rate;
        }

        public String getShoulder() {
            return mShoulder;
        }

        public void setShoulder(String shoulder) {
            mShoulder = shoulder;
        }

        public APP_TYPE getType() {
            return mType;
        }

        public void setType(APP_TYPE type) {
            mType = type;
        }

        public void setCertified(String certified) {
            this.certified = certified;
        }

        public String getCertified() {
            return certified;
        }

        public void setTopay(String topay) {
            this.topay = topay;
        }

        public String getTopay() {
            return topay;
        }

    }

    /**
     * Adds the fields getGroupView reads to decide whether a single app's delete button is shown.
     * SDA and STB preset are not constructor arguments; they default to false and change only
     * through their setters.
     */
    public static class SingleApp extends GroupItem {
        private String mIconUrl = null;

        private String mProvideTargert = null;
        private String mPublicFlag = null;
        private String mDelFlag = null;
        private String mPackageName = null;
        private boolean mSda = false;
        private boolean mStbPreset = false;

        public SingleApp() {
        }

        public SingleApp(String appId, String appName, String authorName, String price, int priceType, String iconUrl,
        		String rate, String rateAverage, String shoulder, String certified, String provideTarget,
        		String topay, String publicFlag, String delFlag, String packName, String amount) {
            super(appId, appName, authorName, price, priceType, rate, rateAverage, shoulder, certified, topay, amount);
            setIconUrl(iconUrl);
            setProvideTarget(provideTarget);
            setPublicFlag(publicFlag);
            setDelFlag(delFlag);
            setPackageName(packName);
        }

        public String getIconUrl() {
            return mIconUrl;
        }

        public void setIconUrl(String iconUrl) {
            mIconUrl = iconUrl;
        }

        public void setProvideTarget(String provideTarget) {
        	mProvideTargert = provideTarget;
        }

        public String getProvideTarget() {
            return mProvideTargert;
        }

        public void setPublicFlag(String publicFlag) {
        	mPublicFlag = publicFlag;
        }

        public String getPublicFlag() {
            return mPublicFlag;
        }

        public void setDelFlag(String delFlag) {
        	mDelFlag = delFlag;
        }

        public String getDelFlag() {
            return mDelFlag;
        }

        /**
         * A null package name is stored as an empty string, so values set through this setter are
         * never null.
         */
        public void setPackageName(String packageName) {
            mPackageName = packageName == null ? "" : packageName;
        }

        public String getPackageName() {
            return mPackageName;
        }

        public boolean isSda() {
            return mSda;
        }

        public void setSda(boolean sda) {
            mSda = sda;
        }

        public boolean isStbPreset() {
            return mStbPreset;
        }

        public void setStbPreset(boolean stbPreset) {
            mStbPreset = stbPreset;
        }

    }

    /**
     * A pack owns its ordered list of packed apps; the list positions are the child positions that
     * getChild and getChildrenCount use.
     */
    public static class AppPack extends GroupItem {
        private List<PackedApp> mApps = new ArrayList<PackedApp>();

        public AppPack() {
        }

        public AppPack(String packId, String packName, String authorName, String price, int priceType, String amount) {
            super(packId, packName, authorName, price, priceType, amount);
        }

        public int getAppCount() {
        	return mApps.size();
        }

        public void addApp(PackedApp app) {
            mApps.add(app);
        }

        public PackedApp getApp(int index) {
        	return mApps.get(index);
        }

        /**
         * Removes only the first entry that equals the given app, if there is one.
         */
        public void removeApp(PackedApp app) {
        	mApps.remove(app);
        }

        public void clearApp() {
        	mApps.clear();
        }
    }

    /**
     * A child row's data. getChildView uses only the name and icon bitmap.
     */
    public static class PackedApp {
    	private String mId;
    	private String mName;
        private Bitmap mIcon = null;
        private String mIconUrl = null;

        public PackedApp() {
        }

    	public PackedApp(String id, String name) {
    		setId(id);
    		setName(name);
    	}

        public String getId() {
            return mId;
        }

        public void setId(String id) {
            mId = id;
        }

		public String getName() {
			return mName;
		}

		public void setName(String name) {
			mName = name;
		}

	    public Bitmap getIcon() {
	        return mIcon;
	    }

	    public void setIcon(Bitmap icon) {
	        mIcon = icon;
	    }

	    public String getIconUrl() {
	        return mIconUrl;
	    }

	    public void setIconUrl(String iconUrl) {
	        mIconUrl = iconUrl;
	    }
    }

    /**
     * The SingleApp check must match the layout chosen in getGroupView, because the two layouts
     * use different view IDs. Any other group gets the pack IDs, and its shoulder, certified and
     * topay views stay null.
     */
    private GroupViewHolder makeViewHolder( Object group , View v )
    {
        GroupViewHolder holder;
		holder = new GroupViewHolder();
		
        // アプリ・パック別に初期化
        if( group instanceof SingleApp ){
	        holder.icon = (ImageView)v.findViewById(R.id.appitem_icon);
	        holder.name = (TextView)v.findViewById(R.id.appitem_appname);
	        holder.author = (TextView)v.findViewById(R.id.appitem_authorname);
	        holder.price = (TextView)v.findViewById(R.id.appitem_price);

	        holder.shoulder = (TextView)v.findViewById(R.id.appitem_description);
	        holder.certifiedIcon = (ImageView)v.findViewById(R.id.appitem_kddicertified);
	        holder.topay = (ImageView)v.findViewById(R.id.appitem_topay);
        }
        else{
	        holder.icon = (ImageView)v.findViewById(R.id.purchaseitem_packicon);
	        holder.name = (TextView)v.findViewById(R.id.purchaseitem_packappname);
	        holder.author = (TextView)v.findViewById(R.id.purchaseitem_packauthorname);
	        holder.price = (TextView)v.findViewById(R.id.purchaseitem_packprice);
        }
        
        return holder;
    }
    
}
