/*
 * Builds the home screen: an endlessly scrolling image banner with dot indicators, above a card of
 * seven menu entries that open feature screens. onViewCreated sets everything up in order. It
 * finds the views, sets a pager adapter with an effectively unbounded page count, adds the dots
 * and jumps to the middle page. It then fills the menu from parallel arrays and starts the
 * auto-advance timer. The handler moves the banner every 3 seconds until onDestroyView clears its
 * queue, and every menu click first checks the session.
 */
package com.dormenix.operator.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import common.util.DensityUtils;
import app.ui.fragment.ImageFragment;
import app.core.SessionManager;

import com.dormenix.operator.R;
import com.dormenix.operator.activity.BatchActivity;
import com.dormenix.operator.activity.DetailActivity;
import com.dormenix.operator.activity.FarmActivity;
import com.dormenix.operator.activity.GroupActivity;
import com.dormenix.operator.activity.LoginActivity;
import com.dormenix.operator.activity.MaterialActivity;
import com.dormenix.operator.activity.TechniqueActivity;
import com.dormenix.operator.activity.TrackActivity;
import com.dormenix.operator.api.bean.ApprovalDetailResult;
import com.dormenix.operator.base.BaseFragment;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeFragment extends BaseFragment {

	public CardView menuCard;
	public ViewPager viewPager;
	public LinearLayout indicatorLayout;

	/**
	 * Drives the banner loop: a message with what 0x01 queues the next one 3000 ms later before
	 * moving the pager one page forward, so once onViewCreated sends the first message the loop
	 * keeps itself going; other message codes are ignored.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0x01) {
				handler.sendMessageDelayed(handler.obtainMessage(0x01), 3000);
				viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_home, container, false);
	}

	@Override
	public void onDestroyView() {
		// Passing null removes every pending message, which ends the self-rescheduling loop so no
		// tick reaches a pager belonging to a destroyed view.
		handler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}

	/**
	 * Parallel arrays indexed by menu position 0 to 6: index i pairs container, icon, name and
	 * description ids with menuTitles[i], menuDescriptions[i] and menuClickListeners[i], so they
	 * must share one order and hold at least menuLayouts.length entries.
	 */
	public int[] menuLayouts = {
			R.layout.layout_home_menu_1,
			R.layout.layout_home_menu_2,
			R.layout.layout_home_menu_3,
			R.layout.layout_home_menu_4,
			R.layout.layout_home_menu_5,
			R.layout.layout_home_menu_6,
			R.layout.layout_home_menu_7
	};

	public int[] menuIconIds = {
			R.id.iv_menu_1, R.id.iv_menu_2, R.id.iv_menu_3, R.id.iv_menu_4, R.id.iv_menu_5, R.id.iv_menu_6, R.id.iv_menu_7
	};

	public int[] menuNameIds = {
			R.id.tv_menu_name_1, R.id.tv_menu_name_2, R.id.tv_menu_name_3, R.id.tv_menu_name_4, R.id.tv_menu_name_5, R.id.tv_menu_name_6, R.id.tv_menu_name_7
	};

	public int[] menuDescIds = {
			R.id.tv_menu_desc_1, R.id.tv_menu_desc_2, R.id.tv_menu_desc_3, R.id.tv_menu_desc_4, R.id.tv_menu_desc_5, R.id.tv_menu_desc_6, R.id.tv_menu_desc_7
	};

	public int[] menuItemIds = {
			R.id.ll_menu_1, R.id.ll_menu_2, R.id.ll_menu_3, R.id.ll_menu_4, R.id.ll_menu_5, R.id.ll_menu_6, R.id.ll_menu_7
	};

	public String[] menuTitles = {
			"农事操作",
			"生产工艺",
			"商品批次绑定",
			"商品流通",
			"采购/领用/退换",
			"集装/拆分",
			"扫码查询"
	};

	public String[] menuDescriptions = {
			"春种秋收，不误农时",
			"删繁就简，快速上链",
			"即刻扫码，即时绑定",
			"来去之间，精准定位",
			"物料审批，一键搞定",
			"分装归集，省事省心",
			"来源可查，去向可追"
	};

	/**
	 * Click handlers by menu position; each follows the rule in openActivity: with a session the
	 * target screen opens, otherwise the login screen opens and the host activity finishes.
	 */
	public View.OnClickListener[] menuClickListeners = {
			(v) -> openActivity(FarmActivity.class, ""),
			(v) -> openActivity(TechniqueActivity.class, ""),
			(v) -> {
				// Handled inline rather than through openActivity because this intent carries the
				// type extra.
				if (SessionManager.instance.isLoggedIn()) {
					String action = "bindBatchCode";
					TextUtils.isEmpty(action);
					Intent intent = new Intent(getActivity(), BatchActivity.class);
					// BatchActivity leads on to BindActivity for a batch (type 1) or a production line (type 2).
					intent.putExtra("type", 1);
					startActivity(intent);
				} else {
					startActivity(new Intent(getActivity(), LoginActivity.class));
					getActivity().finish();
				}
			},
			(v) -> openActivity(TrackActivity.class, "productTrace"),
			(v) -> openActivity(MaterialActivity.class, "audit"),
			(v) -> openActivity(GroupActivity.class, "setManager"),
			(v) -> {
				if (SessionManager.instance.isLoggedIn()) {
					startActivity(new Intent(getContext(), DetailActivity.class));
				} else {
					startActivity(new Intent(getContext(), LoginActivity.class));
					getActivity().finish();

				}
			},

	};

	/**
	 * Gates a menu target on the session: when logged in it starts clazz with a plain intent; when
	 * logged out it starts LoginActivity and finishes the current activity, so the user leaves
	 * this screen entirely.
	 */
	public final void openActivity(Class clazz, String action) {
		if (SessionManager.instance.isLoggedIn()) {
			TextUtils.isEmpty(action);
			startActivity(new Intent(getActivity(), clazz));
		} else {
			startActivity(new Intent(getActivity(), LoginActivity.class));
			getActivity().finish();
		}
	}

    /**
     * The number of images sets both the number of indicator dots and the modulo that maps pager
     * positions to images.
     */
    private String[] imageUrls = {
        "https://cdn.pixabay.com/photo/2016/04/10/15/13/mangoes-1320111_1280.jpg",
        "https://cdn.pixabay.com/photo/2017/09/26/13/21/apple-2788599_1280.jpg",
        "https://cdn.pixabay.com/photo/2016/07/22/09/59/fruit-1534494_1280.jpg"
    };

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        menuCard = view.findViewById(R.id.cv_menu);
        viewPager = view.findViewById(R.id.vp_home);
        indicatorLayout = view.findViewById(R.id.ll_indicator);
        // Reports Integer.MAX_VALUE pages and maps each position to an image by position modulo
        // the array length, e.g. position 7 gives 7 % 3 = 1, the second image; every page is a new
        // ImageFragment given its URL through a field.
        viewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
                                 @Override
                                 public Fragment getItem(int i) {
                                     String url = imageUrls[i % imageUrls.length];
                                     ImageFragment fragment = new ImageFragment();
                                     fragment.imageUrl = url;
                                     return fragment;
                                 }

                                 @Override
                                 public int getCount() {
                                     return Integer.MAX_VALUE;
                                 }

                                 @Override
                                 public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                                     // Pages that scroll away are removed rather than detached, so
                                     // the manager keeps just the pages around the current one.
                                     getChildFragmentManager().beginTransaction().remove((Fragment) object).commitNowAllowingStateLoss();
                                 }
                             }

        );

        // Highlights the dot for the shown image: position 1073741824 gives 1073741824 % 3 = 1, so
        // dot 1 gets the active shape and the rest the inactive one. Dots are read by index, so
        // they must exist before setCurrentItem selects a page.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                int realPosition = position % imageUrls.length;
                for (int i = 0; i < imageUrls.length; i++) {
                    View indicator = indicatorLayout.getChildAt(i);
                    indicator.setBackgroundResource(i == realPosition ? R.drawable.shape_indicator_active : R.drawable.shape_indicator_inactive);
                }
            }
        });

        // One 5 dp dot per image with 5 dp side margins; the view is added before its params are
        // read because addView supplies the LinearLayout.LayoutParams the cast needs.
        for (int i = 0; i < imageUrls.length; i++) {
            ImageView imageView = new ImageView(getContext());
            indicatorLayout.addView(imageView);
            LinearLayout.LayoutParams indicatorParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
            indicatorParams.height = (int) DensityUtils.dpToPx(getContext(), 5);
            indicatorParams.width = (int) DensityUtils.dpToPx(getContext(), 5);
            indicatorParams.leftMargin = (int) DensityUtils.dpToPx(getContext(), 5);
            indicatorParams.rightMargin = (int) DensityUtils.dpToPx(getContext(), 5);
            imageView.setLayoutParams(indicatorParams);
        }

        // Starting mid-range allows swiping both ways; Integer.MAX_VALUE / 2 = 1073741823 and
        // 1073741823 % 3 = 0, so the banner opens on the first image.
        viewPager.setCurrentItem(Integer.MAX_VALUE / 2);
        // Only the seventh layout is inflated into the card, and all seven entries are then looked
        // up inside that one view, so it must contain every id in the four id arrays.
        View menuView = LayoutInflater.from(getContext()).inflate(menuLayouts[6], menuCard);
        for (int i = 0; i < menuLayouts.length; i++) {
            LinearLayout menuItem = menuView.findViewById(menuItemIds[i]);
            ImageView iconImageView = menuView.findViewById(menuIconIds[i]);
            TextView nameTextView = menuView.findViewById(menuNameIds[i]);
            TextView descriptionTextView = menuView.findViewById(menuDescIds[i]);

            // The default branch covers index 6, the scan query entry.
            int iconRes;
            switch (i) {
                case 0:
                    iconRes = R.drawable.ic_farm;
                    break;
                case 1:
                    iconRes = R.drawable.ic_tech;
                    break;
                case 2:
                    iconRes = R.drawable.ic_batch;
                    break;
                case 3:
                    iconRes = R.drawable.ic_track_new;
                    break;
                case 4:
                    iconRes = R.drawable.ic_approval;
                    break;
                case 5:
                    iconRes = R.drawable.ic_group;
                    break;
                default:
                    iconRes = R.drawable.ic_home_scan;
                    break;
            }

            iconImageView.setImageResource(iconRes);
            nameTextView.setText(menuTitles[i]);
            descriptionTextView.setText(menuDescriptions[i]);
            menuItem.setOnClickListener(menuClickListeners[i]);
        }

        // First tick of the banner loop; the handler queues every later one itself.
        handler.sendMessageDelayed(handler.obtainMessage(0x01), 3000);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsg(ApprovalDetailResult event) {
    }

}
