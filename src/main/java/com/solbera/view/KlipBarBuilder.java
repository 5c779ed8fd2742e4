/*
 * Builds header navigation bars and bottom control bars by clearing a supplied view and refilling
 * it with buttons. Their layouts, drawables and numeric spacing are picked from the display width
 * in pixels, and for some widths also from tablet and density checks. Every public builder is
 * static and first empties the view it is given, so calling it again rebuilds the bar rather than
 * appending to it. The navigation builders put addDivider entries between buttons and finish with
 * reset. The search builder instead replaces the bar's whole contents with an inflated search
 * layout and wires its listeners to the passed activity and controller.
 */
package com.solbera.view;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solbera.R;
import com.solbera.controller.KlipController;
import com.solbera.utils.SharingPrefs;
import com.solbera.view.activities.FindFriendsActivityEx;
import com.solbera.view.activities.MainActivity;
import com.solbera.view.utils.DisplayUtils;

/**
 * Holds only static builders; the protected constructor allows instances only from this package or
 * subclasses.
 */
public class KlipBarBuilder {

    protected KlipBarBuilder() {
    }

    /**
     * Fills the bar with the feed, suggested and likes buttons, each followed by a divider, so the
     * bar ends with a trailing divider after likes. The flag is handed unchanged to reset once
     * every button is in place.
     */
    public static void buildKlipsNavigationBar(KlipNavigationView navigationView, Context context, int DISPLAY_WIDTH_PIXELS, boolean triggerClickOnFirstButton) {
        // Clearing first is what keeps a repeated call from stacking a second set of buttons onto
        // the old ones.
        navigationView.removeAllButtons();

        int navButtonLayout = 0;

        // Width 768 always gets its own layout, even on a tablet. Any other width goes to the
        // tablet layout if the device is a tablet; otherwise 720 is the cut. For example, a 600 px
        // phone gets the 480 layout and an 800 px phone gets the 720 layout.
        switch (DISPLAY_WIDTH_PIXELS) {
            case 768:
                navButtonLayout = R.layout.klip_navbutton_768;
                break;
            default:
                if (DisplayUtils.amIOnTablet(context)) {
                    navButtonLayout = R.layout.klip_navbutton_tablet;
                } else {
                    if (DISPLAY_WIDTH_PIXELS < 720) {
                        navButtonLayout = R.layout.klip_navbutton_480;
                    } else {
                        navButtonLayout = R.layout.klip_navbutton_720;
                    }
                }
                break;
        }
        if (navButtonLayout != 0) {
            // The order of these calls is the left-to-right order of the bar, so the first button
            // reset may act on is the feed button.
            navigationView.addNavButton(navButtonLayout, R.id.main_header_following, context.getString(R.string.feed));
            KlipBarBuilder.addDivider(navigationView, DISPLAY_WIDTH_PIXELS);
            navigationView.addNavButton(navButtonLayout, R.id.main_header_suggested, context.getString(R.string.suggested));
            KlipBarBuilder.addDivider(navigationView, DISPLAY_WIDTH_PIXELS);
            navigationView.addNavButton(navButtonLayout, R.id.main_header_favorite, context.getString(R.string.likes));
            KlipBarBuilder.addDivider(navigationView, DISPLAY_WIDTH_PIXELS);
        }
        // Runs after all buttons and dividers are added, so it sees the complete set.
        navigationView.reset(triggerClickOnFirstButton);
    }

    /**
     * Same flow as the klips bar, but with four period buttons: popular, latest, week and all
     * time.
     */
    public static void buildTrendsNavigationBar(KlipNavigationView navigationView, Context context, int DISPLAY_WIDTH_PIXELS, boolean triggerFirstButtonClick) {
        navigationView.removeAllButtons();

        int navButtonLayout = 0;

        // This selection is identical to the klips bar. A change to the width rules has to be made
        // in both places to keep the two bars alike.
        switch (DISPLAY_WIDTH_PIXELS) {
            case 768:
                navButtonLayout = R.layout.klip_navbutton_768;
                break;
            default:
                if (DisplayUtils.amIOnTablet(context)) {
                    navButtonLayout = R.layout.klip_navbutton_tablet;
                } else {
                    if (DISPLAY_WIDTH_PIXELS < 720) {
                        navButtonLayout = R.layout.klip_navbutton_480;
                    } else {
                        navButtonLayout = R.layout.klip_navbutton_720;
                    }
                }
                break;
        }
        if (navButtonLayout != 0) {
            navigationView.addNavButton(navButtonLayout, R.id.main_header_popular_button, context.getString(R.string.popular));
            KlipBarBuilder.addDivider(navigationView, DISPLAY_WIDTH_PIXELS);
            navigationView.addNavButton(navButtonLayout, R.id.main_header_latest_button, context.getString(R.string.latest));
            KlipBarBuilder.addDivider(navigationView, DISPLAY_WIDTH_PIXELS);
            navigationView.addNavButton(navButtonLayout, R.id.main_header_week_button, context.getString(R.string.week));
            KlipBarBuilder.addDivider(navigationView, DISPLAY_WIDTH_PIXELS);
            // No divider follows the last button here, so the trends bar has three dividers for
            // four buttons. The klips bar has one divider per button.
            navigationView.addNavButton(navButtonLayout, R.id.main_header_all_time_button, context.getString(R.string.all_time));

        }
        navigationView.reset(triggerFirstButtonClick);
    }

    /**
     * Appends one divider entry to the bar. The divider is built through the same addNavButton
     * path as a real button, but it is given a fixed image and then disabled.
     */
    private static void addDivider(KlipNavigationView navigationView, int DISPLAY_WIDTH_PIXELS) {
        int navButtonLayout = 0;
        int navbar_divider_resource = R.drawable.navbar_divider;

        // Only the width is checked here, with no tablet test. A 768 or 800 px screen gets the 720
        // divider even when its buttons use the 768 or tablet layout.
        if (DISPLAY_WIDTH_PIXELS < 720) {
            navButtonLayout = R.layout.klip_divider_480;
        } else {
            navButtonLayout = R.layout.klip_divider_720;
        }
        if (navButtonLayout != 0) {
            // The divider layout id doubles as the entry's id, so every divider in one bar shares
            // the same id.
            KlipNavButton divider = navigationView.addNavButton(navButtonLayout, navButtonLayout);
            // The same drawable is passed for both image states, so the divider looks the same
            // whatever state the bar gives it.
            divider.setImageResources(navbar_divider_resource, navbar_divider_resource);
            // Disabled after creation, unlike the real buttons, which the builders leave as
            // addNavButton returns them.
            divider.setEnabled(false);
        }
    }

    /**
     * Replaces the navigation bar's contents with a search bar and hides the sibling menu view. It
     * links the search box to the editor listener and the controller's search history, and the
     * friends button to FindFriendsActivityEx.
     */
    public static void buildSearchNavigationBar(KlipNavigationView navigationView, final MainActivity mainActivity, final KlipController klipController, final SearchOnEditorActionListener searchOnEditorActionListener, int DISPLAY_WIDTH_PIXELS, String currentSearchQuery) {

        // removeAllViews clears every child of the bar, not only those added as nav buttons. Any
        // earlier buttons or dividers are therefore dropped before the search layout goes in.
        navigationView.removeAllViews();
        // Walks up two parents from the bar. This assumes the view is nested at least two levels
        // deep.
        ViewParent parentView = navigationView.getParent().getParent();
        RelativeLayout parentLayout = null;


        // If the grandparent is not a RelativeLayout, the great-grandparent is cast instead. That
        // cast throws ClassCastException when it is not a RelativeLayout either.
        if (parentView instanceof RelativeLayout) {
            parentLayout = (RelativeLayout) parentView;
        } else {
            parentLayout = (RelativeLayout) parentView.getParent();
        }
        // The menu is looked up under the resolved layout, not under the bar. It is set to GONE so
        // it takes no space while the search bar is shown.
        View menu = parentLayout.findViewById(R.id.menu);
        menu.setVisibility(View.GONE);

        int searchBarLayout = 0;

        // The thresholds are checked in order from the smallest. For example, 700 gives the 480
        // bar, 720 gives the 720 bar, 790 gives the 768 bar, and 800 or more gives the tablet bar.
        // No tablet check is made here, so a wide phone also gets the tablet search bar.
        if (DISPLAY_WIDTH_PIXELS < 720) {
            searchBarLayout = R.layout.search_bar_480;
        } else if (DISPLAY_WIDTH_PIXELS < 768) {
            searchBarLayout = R.layout.search_bar_720;
        }else if (DISPLAY_WIDTH_PIXELS < 800) {
            searchBarLayout = R.layout.search_bar_768;
        }
        else {
            searchBarLayout = R.layout.search_bar_tablet;
        }

        // Inflating with a root and no attach flag adds the layout to the bar and returns the bar
        // itself. The following findViewById calls therefore search the whole bar.
        View searchBar = LayoutInflater.from(mainActivity).inflate(searchBarLayout, navigationView);

        TextView searchBox = (TextView) searchBar.findViewById(R.id.search_box);
        searchBox.setOnEditorActionListener(searchOnEditorActionListener);
        // On each ACTION_DOWN the controller is asked to show search history. The handler returns
        // false so the text view still receives the touch and handles focus and editing itself.
        searchBox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent me) {
                if (me.getAction() == MotionEvent.ACTION_DOWN) {
                    klipController.showSearchHistory(mainActivity);
                }
                return false;
            }
        });

        // A null query leaves the box with whatever text the layout defines. A non-null one,
        // including an empty string, replaces it.
        if (currentSearchQuery != null) {
            searchBox.setText(currentSearchQuery);
        }
        ImageButton profileFriendsButton = (ImageButton) searchBar.findViewById(R.id.profile_friends_button);
        profileFriendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the activity as the Intent context, so the new screen starts on the
                // activity's own task.
                Intent findFriendsIntent = new Intent(mainActivity, FindFriendsActivityEx.class);
                mainActivity.startActivity(findFriendsIntent);
                // The custom transition has to be called right after startActivity to apply to
                // this launch. The new screen slides in from the bottom while the current one uses
                // the identity animation.
                mainActivity.overridePendingTransition(R.anim.enter_from_bottom, R.anim.identity_anim);
            }
        });

        // The parent is asked to lay out again because the hidden menu changes the space available
        // to the bar.
        parentLayout.requestLayout();
        navigationView.requestLayout();

    }

    /**
     * Fills the bar with the signup and login buttons. Below 720 px it uses the 480 template and
     * margin dimension; at 720 or above it uses the 720 ones.
     */
    public static void buildPublicControlBar(KlipControlBarView controlbarView, Context context, int DISPLAY_WIDTH_PIXELS) {
        controlbarView.removeAllButtons();

        if (DISPLAY_WIDTH_PIXELS < 720) {
            // The dimension is read in pixels for the current display and passed to each button as
            // its seventh argument.
            int labelBottomMargin = context.getResources().getDimensionPixelSize(R.dimen.CONTROLBAR_LABEL_BOTTOM_MARGIN_480);
            controlbarView.addButton(R.layout.klip_control_button_template_480, R.id.signupButton, R.string.empty_string, R.drawable.tabbar_button_signup, R.drawable.tabbar_button_signup, 115, labelBottomMargin, true);
            controlbarView.addButton(R.layout.klip_control_button_template_480, R.id.loginButton, R.string.empty_string, R.drawable.tabbar_button_profile, R.drawable.tabbar_button_profile, 510, labelBottomMargin, true);
        } else {
            int labelBottomMargin = context.getResources().getDimensionPixelSize(R.dimen.CONTROLBAR_LABEL_BOTTOM_MARGIN_720);
            controlbarView.addButton(R.layout.klip_control_button_template_720, R.id.signupButton, R.string.empty_string, R.drawable.tabbar_button_signup, R.drawable.tabbar_button_signup, 120, labelBottomMargin, true);
            controlbarView.addButton(R.layout.klip_control_button_template_720, R.id.loginButton, R.string.empty_string, R.drawable.tabbar_button_profile, R.drawable.tabbar_button_profile, 510, labelBottomMargin, true);
        }
    }

    /**
     * Fills the logged-in bar with five buttons in this order: klips, trends, search, message and
     * profile. Only widths 480, 540, 720, 768 and 800 are handled; any other width leaves the bar
     * empty after it is cleared.
     */
    public static void buildPrivateControlBar(KlipControlBarView controlbarView, Context context, int DISPLAY_WIDTH_PIXELS, String uid) {
        controlbarView.removeAllButtons();

        boolean showSearchButton = true;
        // Read once per build for the given uid. It picks between the female and default profile
        // drawables in every width branch.
        boolean useFemaleProfileIcon = SharingPrefs.instance().getUseFemaleProfileIcon(uid);

        switch (DISPLAY_WIDTH_PIXELS) {
            case 540:
            case 480:
                // This local is declared in the switch block, so it stays in scope for the later
                // cases. The 800 case reuses it, and every branch there assigns it before it is
                // read.
                int labelBottomMargin = context.getResources().getDimensionPixelSize(R.dimen.CONTROLBAR_LABEL_BOTTOM_MARGIN_480);
                controlbarView.addButton(R.layout.klip_control_button_template_480, R.id.klipsButton, R.string.empty_string, R.drawable.tabbarbuttonvideos_480, R.drawable.tabbarbuttonvideosactive_480, 0, labelBottomMargin, false);
                controlbarView.addButton(R.layout.klip_control_button_template_480, R.id.trendsButton, R.string.empty_string, R.drawable.tabbarbuttontrends_480, R.drawable.tabbarbuttontrendsactive_480, 0, labelBottomMargin, false);
                controlbarView.addButton(R.layout.klip_control_button_template_480, R.id.searchButton, R.string.empty_string, R.drawable.tabbar_button_search, R.drawable.tabbar_button_search_active, 0, labelBottomMargin, false);
                controlbarView.addButton(R.layout.klip_control_button_template_480, R.id.messageButton, R.string.empty_string, R.drawable.message, R.drawable.message_active, 510, labelBottomMargin, false);
                // Only the profile button depends on the preference. Its sixth argument is 115
                // here, against 120 in the 720 branch.
                if (useFemaleProfileIcon) {
                    controlbarView.addButton(R.layout.klip_control_button_template_480, R.id.profileButton, R.string.empty_string, R.drawable.tabbar_button_profile_female, R.drawable.tabbar_button_profile_female_active, 115, labelBottomMargin, false);
                } else {
                    controlbarView.addButton(R.layout.klip_control_button_template_480, R.id.profileButton, R.string.empty_string, R.drawable.tabbar_button_profile, R.drawable.tabbar_button_profile_active, 115, labelBottomMargin, false);
                }
                break;
            case 720:
            case 768:
                // The 720 and 768 widths share the 720 templates, drawables and margin dimension.
                int labelBottomMargin720 = context.getResources().getDimensionPixelSize(R.dimen.CONTROLBAR_LABEL_BOTTOM_MARGIN_720);
                controlbarView.addButton(R.layout.klip_control_button_template_720, R.id.klipsButton, R.string.empty_string, R.drawable.tabbarbuttonvideos_720, R.drawable.tabbarbuttonvideosactive_720, 0, labelBottomMargin720, false);
                controlbarView.addButton(R.layout.klip_control_button_template_720, R.id.trendsButton, R.string.empty_string, R.drawable.tabbarbuttontrends_720, R.drawable.tabbarbuttontrendsactive_720, 0, labelBottomMargin720, false);
                controlbarView.addButton(R.layout.klip_control_button_template_720, R.id.searchButton, R.string.empty_string, R.drawable.tabbar_button_search, R.drawable.tabbar_button_search_active, 0, labelBottomMargin720, false);
                controlbarView.addButton(R.layout.klip_control_button_template_720, R.id.messageButton, R.string.empty_string, R.drawable.message, R.drawable.message_active, 510, labelBottomMargin720, false);
                if (useFemaleProfileIcon) {
                    controlbarView.addButton(R.layout.klip_control_button_template_720, R.id.profileButton, R.string.empty_string, R.drawable.tabbar_button_profile_female, R.drawable.tabbar_button_profile_female_active, 120, labelBottomMargin720, false);
                } else {
                    controlbarView.addButton(R.layout.klip_control_button_template_720, R.id.profileButton, R.string.empty_string, R.drawable.tabbar_button_profile, R.drawable.tabbar_button_profile_active, 120, labelBottomMargin720, false);
                }
                break;
            // The 800 case uses fixed pixel values instead of the dimension resource, chosen by
            // device type and density.
            case 800:
                context.getResources().getDimensionPixelSize(R.dimen.CONTROLBAR_LABEL_BOTTOM_MARGIN_800);
                int messageLabelLeftMargin = 0;
                int profileLabelLeftMargin = 0;
                // A tablet whose density is neither HIGH nor TV gets message 950, profile 280 and
                // bottom 8. A tablet with HIGH or TV density gets 530, 120 and 24.
                if (DisplayUtils.amIOnTablet(context)) {
                    if (DisplayUtils.getDisplayDensity(context) != DisplayMetrics.DENSITY_HIGH && DisplayUtils.getDisplayDensity(context) != DisplayMetrics.DENSITY_TV) {
                        messageLabelLeftMargin = 950;
                        profileLabelLeftMargin = 280;
                        labelBottomMargin = 8;
                    } else {
                        messageLabelLeftMargin = 530;
                        profileLabelLeftMargin = 120;
                        labelBottomMargin = 24;

                    }

                    // This overrides only the bottom value set just above. A tablet at XHIGH or
                    // XXHIGH ends with 950, 280 and 16.
                    if (DisplayUtils.getDisplayDensity(context) == DisplayMetrics.DENSITY_XHIGH || DisplayUtils.getDisplayDensity(context) == DisplayMetrics.DENSITY_XXHIGH) {
                        labelBottomMargin = 16;
                    }
                } else {
                    // Phones at 800 px get the same values as HIGH or TV tablets.
                    messageLabelLeftMargin = 530;
                    profileLabelLeftMargin = 120;
                    labelBottomMargin = 24;
                }
                // The klips and trends buttons at 800 px reuse the 720 drawables with the 800
                // template.
                controlbarView.addButton(R.layout.klip_control_button_template_800, R.id.klipsButton, R.string.empty_string, R.drawable.tabbarbuttonvideos_720, R.drawable.tabbarbuttonvideosactive_720, 0, labelBottomMargin, false);
                controlbarView.addButton(R.layout.klip_control_button_template_800, R.id.trendsButton, R.string.empty_string, R.drawable.tabbarbuttontrends_720, R.drawable.tabbarbuttontrendsactive_720, 0, labelBottomMargin, false);
                if (showSearchButton) {
                    controlbarView
                            .addButton(R.layout.klip_control_button_template_800, R.id.searchButton, R.string.empty_string, R.drawable.tabbar_button_search, R.drawable.tabbar_button_search_active,
                                    0, labelBottomMargin, false);
                }
                // The message button gets the bottom value plus 3. For example, 24 becomes 27, and
                // 16 on an XHIGH tablet becomes 19.
                controlbarView
                        .addButton(R.layout.klip_control_button_template_800, R.id.messageButton, R.string.empty_string, R.drawable.message, R.drawable.message_active,
                                messageLabelLeftMargin, labelBottomMargin + 3, false);
                if (useFemaleProfileIcon) {
                    // Tablets get the profile drawables with the tablet suffix, for both the
                    // female and default icon.
                    if (DisplayUtils.amIOnTablet(context)) {
                        controlbarView
                                .addButton(R.layout.klip_control_button_template_800, R.id.profileButton, R.string.empty_string, R.drawable.tabbar_button_profile_female_tablet,
                                        R.drawable.tabbar_button_profile_female_active_tablet, profileLabelLeftMargin, labelBottomMargin, false);

                    } else {
                        controlbarView
                                .addButton(R.layout.klip_control_button_template_800, R.id.profileButton, R.string.empty_string, R.drawable.tabbar_button_profile_female, R.drawable.tabbar_button_profile_female_active,
                                        profileLabelLeftMargin, labelBottomMargin, false);
                    }

                } else {
                    if (DisplayUtils.amIOnTablet(context)) {
                        controlbarView.addButton(R.layout.klip_control_button_template_800, R.id.profileButton, R.string.empty_string, R.drawable.tabbar_button_profile_tablet,
                                R.drawable.tabbar_button_profile_active_tablet, profileLabelLeftMargin, labelBottomMargin, false);
                    } else {
                        controlbarView.addButton(R.layout.klip_control_button_template_800, R.id.profileButton, R.string.empty_string, R.drawable.tabbar_button_profile,
                                R.drawable.tabbar_button_profile_active, profileLabelLeftMargin, labelBottomMargin, false);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills the recording bar with a cancel button and a camera roll button; only the camera roll
     * button gets true as its last argument. There is no default case, so any width other than
     * 480, 540, 720, 768 or 800 leaves the bar empty.
     */
    public static void buildVideoRecorderControlBar(KlipControlBarView controlbarView, Context context, int DISPLAY_WIDTH_PIXELS) {
        controlbarView.removeAllButtons();

        switch (DISPLAY_WIDTH_PIXELS) {
            case 480:
                int labelBottomMargin = context.getResources().getDimensionPixelSize(R.dimen.CONTROLBAR_LABEL_BOTTOM_MARGIN_480);
                // At 480 both buttons take the dimension minus 5. For example, a dimension of 20
                // gives 15.
                controlbarView
                        .addButton(R.layout.klip_control_button_template_480, R.id.videoCancelButton, R.string.BTN_KLIPS_EMPTY_LABEL, R.drawable.tabbarbuttoncancel_480,
                                R.drawable.tabbarbuttoncancel_480, 20, labelBottomMargin - 5, false);
                controlbarView
                        .addButton(R.layout.klip_control_button_template_480, R.id.videoCameraRollButton, R.string.BTN_KLIPS_EMPTY_LABEL, R.drawable.tabbarbuttoncameraroll_480,
                                R.drawable.tabbarbuttoncameraroll_480, 402, labelBottomMargin - 5, true);
                break;
            case 540:
                // This assigns the local declared in the 480 case. The 540 case uses the same
                // dimension without subtracting 5.
                labelBottomMargin = context.getResources().getDimensionPixelSize(R.dimen.CONTROLBAR_LABEL_BOTTOM_MARGIN_480);
                controlbarView
                        .addButton(R.layout.klip_control_button_template_480, R.id.videoCancelButton, R.string.BTN_KLIPS_EMPTY_LABEL, R.drawable.tabbarbuttoncancel_480,
                                R.drawable.tabbarbuttoncancel_480, 20, labelBottomMargin, false);
                controlbarView
                        .addButton(R.layout.klip_control_button_template_480, R.id.videoCameraRollButton, R.string.BTN_KLIPS_EMPTY_LABEL, R.drawable.tabbarbuttoncameraroll_480,
                                R.drawable.tabbarbuttoncameraroll_480, 402, labelBottomMargin, true);
                break;

            case 720:
            case 768:
                // The 720 and 768 widths use fixed values instead of a dimension: 15 and 22 for
                // cancel, 630 and 15 for camera roll.
                controlbarView
                        .addButton(R.layout.klip_control_button_template_720, R.id.videoCancelButton, R.string.BTN_KLIPS_EMPTY_LABEL, R.drawable.tabbarbuttoncancel_720,
                                R.drawable.tabbarbuttoncancel_720, 15, 22, false);
                controlbarView
                        .addButton(R.layout.klip_control_button_template_720, R.id.videoCameraRollButton, R.string.BTN_KLIPS_EMPTY_LABEL, R.drawable.tabbarbuttoncameraroll_720,
                                R.drawable.tabbarbuttoncameraroll_720, 630, 15, true);
                break;
            case 800:
                // Starts at 25. Only tablets at XHIGH or XXHIGH density, or any phone, raise it to
                // 40, so a HIGH-density tablet keeps 25.
                labelBottomMargin = 25;
                int cameraRollButtonLeftMargin = 630;
                if (DisplayUtils.amIOnTablet(context)) {
                    // On a tablet whose density is not HIGH or TV, the camera roll button gets
                    // 1515 instead of 630.
                    if (DisplayUtils.getDisplayDensity(context) != DisplayMetrics.DENSITY_HIGH && DisplayUtils.getDisplayDensity(context) != DisplayMetrics.DENSITY_TV) {
                        cameraRollButtonLeftMargin = 1515;
                    } else {
                        cameraRollButtonLeftMargin = 630;
                    }
                    if (DisplayUtils.getDisplayDensity(context) == DisplayMetrics.DENSITY_XHIGH || DisplayUtils.getDisplayDensity(context) == DisplayMetrics.DENSITY_XXHIGH) {
                        labelBottomMargin = 40;
                    }
                } else {
                    cameraRollButtonLeftMargin = 630;
                    labelBottomMargin = 40;
                }

                controlbarView.addButton(R.layout.klip_control_button_template_720, R.id.videoCancelButton, R.string.BTN_KLIPS_EMPTY_LABEL, R.drawable.tabbarbuttoncancel_720,
                        R.drawable.tabbarbuttoncancel_720, 15, labelBottomMargin, false);
                // Camera roll gets the bottom value minus 10. For example, 40 gives 30 and 25
                // gives 15.
                controlbarView.addButton(R.layout.klip_control_button_template_720, R.id.videoCameraRollButton, R.string.BTN_KLIPS_EMPTY_LABEL, R.drawable.tabbarbuttoncameraroll_720,
                        R.drawable.tabbarbuttoncameraroll_720, cameraRollButtonLeftMargin, labelBottomMargin - 10, true);
                break;
        }
    }

    /**
     * Fills the preview bar with a cancel button and a continue button, both passing true as their
     * last argument. Widths outside 480, 540, 720, 768 and 800 leave the bar empty.
     */
    public static void buildVideoPreviewControlBar(KlipControlBarView controlbarView, Context context, int DISPLAY_WIDTH_PIXELS) {
        controlbarView.removeAllButtons();


        switch (DISPLAY_WIDTH_PIXELS) {
            case 540:
            case 480:
                int labelBottomMargin = context.getResources().getDimensionPixelSize(R.dimen.CONTROLBAR_LABEL_BOTTOM_MARGIN_480);
                // The 480 and 540 widths share the dimension minus 5 for both buttons.
                controlbarView.addButton(R.layout.klip_control_button_template_480, R.id.videoCancelButton, R.string.BTN_KLIPS_EMPTY_LABEL, R.drawable.tabbarbuttoncancel_480, R.drawable.tabbarbuttoncancel_480, 20, labelBottomMargin - 5, true);
                controlbarView.addButton(R.layout.klip_control_button_template_480, R.id.videoContinue, R.string.BTN_KLIPS_EMPTY_LABEL, R.drawable.tabbarbuttonconfirm_480, R.drawable.tabbarbuttonconfirm_480, 402, labelBottomMargin - 5, true);
                break;
            case 768:
            case 720:
                // At 720 and 768 the continue button uses the confirm drawable that has no width
                // suffix.
                controlbarView.addButton(R.layout.klip_control_button_template_720, R.id.videoCancelButton, R.string.BTN_KLIPS_EMPTY_LABEL, R.drawable.tabbarbuttoncancel_720, R.drawable.tabbarbuttoncancel_720, 15, 22, true);
                controlbarView.addButton(R.layout.klip_control_button_template_720, R.id.videoContinue, R.string.BTN_KLIPS_EMPTY_LABEL, R.drawable.tabbarbuttonconfirm, R.drawable.tabbarbuttonconfirm, 630, 15, true);
                break;
            // The values follow the recorder bar's 800 case exactly. The variable named
            // cameraRollButtonLeftMargin supplies the continue button's value here.
            case 800:
                labelBottomMargin = 25;
                int cameraRollButtonLeftMargin = 630;
                if (DisplayUtils.amIOnTablet(context)) {
                    if (DisplayUtils.getDisplayDensity(context) != DisplayMetrics.DENSITY_HIGH && DisplayUtils.getDisplayDensity(context) != DisplayMetrics.DENSITY_TV) {
                        cameraRollButtonLeftMargin = 1515;
                    } else {
                        cameraRollButtonLeftMargin = 630;
                    }
                    if (DisplayUtils.getDisplayDensity(context) == DisplayMetrics.DENSITY_XHIGH || DisplayUtils.getDisplayDensity(context) == DisplayMetrics.DENSITY_XXHIGH) {
                        labelBottomMargin = 40;
                    }
                } else {
                    cameraRollButtonLeftMargin = 630;
                    labelBottomMargin = 40;
                }

                controlbarView.addButton(R.layout.klip_control_button_template_720, R.id.videoCancelButton, R.string.BTN_KLIPS_EMPTY_LABEL, R.drawable.tabbarbuttoncancel_720,
                        R.drawable.tabbarbuttoncancel_720, 15, labelBottomMargin, true);
                // Continue gets the bottom value minus 10, matching the recorder bar's second
                // button.
                controlbarView.addButton(R.layout.klip_control_button_template_720, R.id.videoContinue, R.string.BTN_KLIPS_EMPTY_LABEL, R.drawable.tabbarbuttonconfirm,
                        R.drawable.tabbarbuttonconfirm, cameraRollButtonLeftMargin, labelBottomMargin - 10, true);
                break;
        }
    }
}
