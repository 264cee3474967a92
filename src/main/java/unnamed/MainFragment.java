/*
 * Hosts the three-page main screen. It creates the video, picture and settings pages once in
 * onCreate, shows them in a ViewPager with a sliding tab strip, and keeps the host activity's
 * toolbar title matched to the selected page and its item count. The currentPage field, set by
 * onPageSelected, decides which page is refreshed and which title updateTitle builds. EventBus
 * events reload the video or picture page from outside. Once the view exists, a banner from one of
 * two ad networks may be placed in a container, chosen by a stored setting.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.telrovik.screenrecorder.MainActivity;
import com.telrovik.screenrecorder.Thirdparty.views.SlidingTabLayout;
import com.screen3recorder.me.R;

import java.util.LinkedList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainFragment extends BasePageFragment implements ViewPager.OnPageChangeListener {

	private SlidingTabLayout tabLayout;
	private ViewPager viewPager;
	private TabPagerAdapter pagerAdapter;
	private TextView spaceTip;

	private VideoListFragment videoFragment;
	private PictureFragment pictureFragment;
	private SettingFragment settingFragment;

	/**
	 * List order is tab order: index 0 video, 1 picture, 2 settings. The switch in onPageSelected
	 * depends on this, so reordering the adds in setupFragments needs matching cases.
	 */
	private LinkedList<BasePageFragment> fragments = new LinkedList<>();
	/**
	 * Starts on the video page, which is the ViewPager's first item.
	 */
	private PageType currentPage = PageType.VIDEO_PAGE;

	private LinearLayout adContainer;
	private AdView facebookBanner;
	private com.google.android.gms.ads.AdView admobBanner;
	private AdsPrefs prefs;

	public enum PageType {VIDEO_PAGE, PICTURE_PAGE, SETTING_PAGE};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here so the ad settings are ready by the time initViews reads them.
		prefs = new AdsPrefs(getActivity());
		setupFragments();
		// Paired with unregister in onDestroy; without it the default bus would keep a reference
		// to this fragment after it is destroyed.
		EventBus.getDefault().register(this);
	}

	/**
	 * Delivered on the main thread because the handler touches views and the toolbar. It reloads
	 * the video list from its own source (null argument), then rewrites the title so the count
	 * shown matches.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void RefreshMainVideoPage(RefreshVideoEvent event) {
		if (videoFragment != null) {
			videoFragment.refreshVideos(null);
			updateTitle();
		}
	}

	/**
	 * Same pattern as the video handler, for the picture page and its count.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void RefreshMainPicturePage(PictureRefreshEvent event) {
		if (pictureFragment != null) {
			pictureFragment.updatePictures(null);
			updateTitle();
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_main;
	}

	private void initViews(View rootView) {
		viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
		// With three pages, a limit of two keeps every page alive from any selected tab: from page
		// 0 both pages 1 and 2 are retained, so switching tabs does not recreate a page's view.
		viewPager.setOffscreenPageLimit(2);
		// Uses the child fragment manager because the pages are nested inside this fragment.
		pagerAdapter = new TabPagerAdapter(getChildFragmentManager(), fragments);
		viewPager.setAdapter(pagerAdapter);
		viewPager.addOnPageChangeListener(this);
		tabLayout = (SlidingTabLayout) rootView.findViewById(R.id.indicator_tab);
		tabLayout.setSelectedTitleColor(getResources().getColor(R.color.white));
		tabLayout.setTitleColor(getResources().getColor(R.color.white_95));
		tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.white));
		tabLayout.setDividerColors(getResources().getColor(R.color.colorPrimary));
		tabLayout.setCustomTabView(R.layout.sliding_tab_indicator, R.id.iv_tab);
		tabLayout.setDistributeEvenly(true);
		tabLayout.setViewPager(viewPager);
		tabLayout.setOnPageChangeListener(this);
		spaceTip = (TextView) rootView.findViewById(R.id.tv_space_tip);
		adContainer = (LinearLayout) rootView.findViewById(R.id.native_ad_container);
		// 1 = AdMob banner, 2 = Facebook banner, 3 = no banner
		int mainBannerAdCd = prefs.getBannerAdsShow();
		// Any stored value other than 1 or 2 leaves the container empty.
		if (mainBannerAdCd != 3) {
			if (mainBannerAdCd == 1) {
				loadAdmobBanner();
			} else if (mainBannerAdCd == 2) {
				loadFacebookBanner();
			}
		}
	}

	private void loadFacebookBanner() {
		facebookBanner = new AdView(getActivity(), prefs.getFbBannerId(), AdSize.BANNER_HEIGHT_50);
		// Removes any banner already in the container before the new one is added.
		adContainer.removeAllViews();
		adContainer.addView(facebookBanner);
		// The listener is attached before loadAd so a load failure is seen; on error the container
		// is hidden so no empty strip remains on screen.
		facebookBanner.setAdListener(new AdListener() {
			@Override
			public void onError(Ad ad, AdError adError) {
				Log.e("MainFragment", "onError()--->adError : " + adError.getErrorMessage());
				adContainer.setVisibility(View.GONE);
			}

			@Override
			public void onAdLoaded(Ad ad) { }

			@Override
			public void onLoggingImpression(Ad ad) {
			}

			@Override
			public void onAdClicked(Ad ad) {
				// Banner ad clicked
			}
		});
		facebookBanner.loadAd();
	}

	private void loadAdmobBanner() {
		adContainer.removeAllViews();
		// When the interstitial setting is 1, this method loads the banner without calling
		// MobileAds.initialize itself.
		if (prefs.getInterstitialAdsShow() != 1){
			MobileAds.initialize(getActivity(), getString(R.string.admob_app_id));
		}
		admobBanner = new com.google.android.gms.ads.AdView(getActivity());
		admobBanner.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
		admobBanner.setAdUnitId(getString(R.string.admob_unitid_banner));
		adContainer.addView(admobBanner);

		// The SDK serves test ads instead of live ones to devices listed with addTestDevice.
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("1E6F8CA8FD38E4132002C52F5FDFDDF4")
				.addTestDevice("2F640093D0FA27EC0F8F0DA0BB0B79C5")
				.addTestDevice("559E856439EB16A3B2D4FC596EC4AF02")
				.addTestDevice("D644C282A9E73FC9314405AEEC2F18D7")
				.build();
		admobBanner.setAdListener(new com.google.android.gms.ads.AdListener() {
			@Override
			public void onAdClosed() {
				super.onAdClosed();
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				Log.e("AdmobBannerBug", "errorCode: " + errorCode);
				// Hides the whole container on failure, as the Facebook path does.
				adContainer.setVisibility(View.GONE);
				super.onAdFailedToLoad(errorCode);
			}

			@Override
			public void onAdLeftApplication() {
				super.onAdLeftApplication();
			}

			@Override
			public void onAdOpened() {
				super.onAdOpened();
			}

			@Override
			public void onAdLoaded() {
				super.onAdLoaded();
			}

			@Override
			public void onAdClicked() {
				super.onAdClicked();
			}

			@Override
			public void onAdImpression() {
				super.onAdImpression();
			}
		});
		admobBanner.loadAd(adRequest);
	}

	private void setupFragments() {
		// The third argument is stored through setPosition; here it is a drawable resource id, not
		// a page index.
		settingFragment = SettingFragment.newInstance(PageType.SETTING_PAGE, getString(R.string.main_setting_page), R.drawable.bottom_setting);
		pictureFragment = PictureFragment.newInstance(PageType.PICTURE_PAGE, getString(R.string.main_picture_page), R.drawable.bottom_image);
		videoFragment = VideoListFragment.newInstance(PageType.VIDEO_PAGE, getString(R.string.main_video_page), R.drawable.bottom_video);

		fragments.add(videoFragment);
		fragments.add(pictureFragment);
		fragments.add(settingFragment);

		currentPage = PageType.VIDEO_PAGE;
		if (videoFragment != null) {
			videoFragment.refreshVideos(null);
		}
		// Runs before any view exists, so the title reflects whatever counts the pages hold at
		// this point.
		updateTitle();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// position is the ViewPager index, following the add order in setupFragments. On the two
		// media pages the storage tip shows only when FileUtil reports an SD card mounted; on
		// settings it is always hidden.
		switch (position) {
			case 0: {
				currentPage = PageType.VIDEO_PAGE;
				if (videoFragment != null) {
					videoFragment.refreshVideos(null);
				}
				if(FileUtil.isSdCardMounted()) {
					spaceTip.setVisibility(View.VISIBLE);
				} else {
					spaceTip.setVisibility(View.GONE);
				}
				break;
			}
			case 1: {
				currentPage = PageType.PICTURE_PAGE;
				if (pictureFragment != null) {
					pictureFragment.updatePictures(null);
				}
				if (FileUtil.isSdCardMounted()) {
					spaceTip.setVisibility(View.VISIBLE);
				} else {
					spaceTip.setVisibility(View.GONE);
				}
				break;
			}
			case 2: {
				currentPage = PageType.SETTING_PAGE;
				spaceTip.setVisibility(View.GONE);
				break;
			}
		}
		// Runs for every selection; for an index outside 0 to 2, currentPage keeps its previous
		// value.
		updateTitle();
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	/**
	 * Builds the toolbar text from currentPage. The video and picture titles format the page's
	 * current item count into a string resource: a count of 4 fills the main_video_title
	 * placeholder with 4. Any other page uses the plain settings label, and nothing is set when
	 * MainActivity has no instance.
	 */
	private void updateTitle() {
		if (currentPage == PageType.VIDEO_PAGE) {
			String title = getString(R.string.main_video_title, videoFragment.getVideoCount());
			if (MainActivity.getInstance() != null) {
				MainActivity.getInstance().setToolbarTitle(title);
			}
		} else if (currentPage == PageType.PICTURE_PAGE) {
			String title = getString(R.string.main_image_title, pictureFragment.getPictureCount());
			if (MainActivity.getInstance() != null) {
				MainActivity.getInstance().setToolbarTitle(title);
			}
		} else {
			String title = getString(R.string.main_setting_page);
			if (MainActivity.getInstance() != null) {
				MainActivity.getInstance().setToolbarTitle(title);
			}
		}
	}

	@Override
	protected void setupView(View rootView, Bundle savedInstanceState) {
		initViews(rootView);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		// The null check covers a second call after the list has already been dropped.
		if(fragments != null){
			fragments.clear();
			fragments = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Recomputed on every resume so returning to the screen shows current space, formatted as
		// available size then total size.
		if(FileUtil.isSdCardMounted() && currentPage == PageType.VIDEO_PAGE) {
			spaceTip.setText(getResources().getString(R.string.main_space_tip, FileUtil.formatSize(FileUtil.getAvailableSize()), FileUtil.formatSize(FileUtil.getTotalSize())));
		} else {
			spaceTip.setVisibility(View.GONE);
		}
	}

}
