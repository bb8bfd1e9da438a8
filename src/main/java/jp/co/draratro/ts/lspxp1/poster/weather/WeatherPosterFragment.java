/*
 * Shows the current weather for the device's position on a screen and stores it for the rest of
 * the app. Pressing the update button runs a chain of steps: location permission, then the privacy
 * policy dialog, then the weather terms dialog, then location tracking. Each step continues from
 * its own dialog or permission result. A fix or a stored position goes to fetchWeatherForLocation,
 * which looks up a location key and then the current conditions and fills the three text views.
 * Once both agreements are given, it also writes the key, time and icon id to preferences, where
 * WeatherUpdater reads them. onStart shows weather for the stored position, and onPause stops
 * location updates.
 */
package jp.co.draratro.ts.lspxp1.poster.weather;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.base.BaseFragment;
import app.dialog.PrivacyPolicyDialog;
import app.dialog.WeatherEulaDialog;
import app.util.AppHelper;
import app.util.DialogHelper;
import app.util.PermissionUtil;
import app.util.Prefs;
import app.util.ToastHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.draratro.lspx001.R;

import weather.model.CurrentConditions;
import weather.model.GeoPosition;
import weather.model.Location;

public class WeatherPosterFragment extends BaseFragment implements View.OnClickListener {

    private TextView placeText;
    private TextView weatherText;
    private TextView dateText;

    /**
     * legalAgreed and privacyAgreed mirror the two agreement preferences for this instance and
     * decide whether fetch results are saved to preferences.
     */
    private boolean legalAgreed;

    private final WeatherAPI.API weatherApi = new WeatherAPI().newAPI();
    private WeatherLocationProvider locationProvider;

    private boolean privacyAgreed = false;

    /**
     * Each location fix from the provider goes straight into a weather fetch.
     */
    private final WeatherLocationProvider.LocationCallback locationCallback =
            new WeatherLocationProvider.LocationCallback() {
                @Override
                public void onLocationChanged(GeoPosition location) {
                    fetchWeatherForLocation(location);
                }
            };

    /**
     * Last position passed to fetchWeatherForLocation; it is reused when neither a fix nor a
     * stored position is available.
     */
    private GeoPosition lastLocation;

    /**
     * Second agreement step; a stored agreement skips the dialog, and otherwise tracking only
     * starts from legalClickListener.
     */
    private void checkLegalAgreement() {
        if (Prefs.getBoolean2(getActivity(), "accuweather_legal_agreed", false)) {
            legalAgreed = true;
            startLocationTracking();
        } else {
            WeatherEulaDialog eula = new WeatherEulaDialog();
            eula.setPositiveButtonListener(legalClickListener);
            eula.show(getFragmentManager(), WeatherEulaDialog.class.getName());
        }
    }

    /**
     * First step after the permission check; checkLegalAgreement is only reached from here or from
     * privacyClickListener, so the terms dialog only appears after privacy is agreed.
     */
    private void checkPrivacyAgreement() {
        if (Prefs.getBoolean2(this.getActivity(), "new_privacypolicy_agreed", false)) {
            privacyAgreed = true;
            checkLegalAgreement();
        } else {
            PrivacyPolicyDialog f = new PrivacyPolicyDialog();
            f.setPositiveButtonListener(privacyClickListener);
            f.show(getFragmentManager(), PrivacyPolicyDialog.class.getName());
        }
    }

    /**
     * Only the positive button records agreement; any other button leaves the chain stopped until
     * the update button is pressed again.
     */
    private final DialogInterface.OnClickListener legalClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Prefs.putBoolean(getActivity(), "accuweather_legal_agreed", true);
                legalAgreed = true;
                startLocationTracking();
            }
        }
    };

    DialogInterface.OnClickListener privacyClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            if (i == DialogInterface.BUTTON_POSITIVE) {
                Prefs.putBoolean(getActivity(), "new_privacypolicy_agreed", true);
                privacyAgreed = true;
                checkLegalAgreement();
            }
        }
    };

    /**
     * Returns true when location can be used now; when it returns false it has started a
     * permission request, and onRequestPermissionsResult resumes the chain.
     */
    private boolean checkLocationPermission() {
        int sdk = Build.VERSION.SDK_INT;

        // Permission is not required below Android M.
        if (sdk < Build.VERSION_CODES.M) {
            return true;
        }

        FragmentActivity activity = getActivity();
        // Location permission is not granted
        if (!PermissionUtil.hasLocationPermission(activity)) {

            // Permissions to request
            String[] permission = new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
            // From Android 12, coarse location is requested together with fine because the user
            // may grant approximate location only; the result handler then reads both entries.
            if (sdk >= Build.VERSION_CODES.S) {
                permission = new String[] {
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                };
            }

            // Should display permission acquisition rationale?
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Permission is already once denied and request permission
                requestPermissions(permission, 2);
            } else {
                // Permission is requested for the first time
                requestPermissions(permission, 1);
            }
            return false;
        }
        return true;
    }

    /**
     * A null position means no location is known, so the GPS error dialog is shown and no request
     * is sent.
     */
    private void fetchWeatherForLocation(GeoPosition position) {
        if (position == null) {
            DialogHelper.showMessageDialog(getActivity(), getString(R.string.error_dialog_title_gps), getString(R.string.error_dialog_gps));
            return;
        }

        lastLocation = position;
        weatherApi.getLocationKey(position, new WeatherAPICallback<Location>() {
            @Override
            public void onResponse(@Nullable final Location location, int status) {
                // The response arrives some time after the request, so it is dropped when the
                // fragment has no activity or the activity is finishing, since getString and the
                // dialogs need an attached fragment.
                if (getActivity() == null || getActivity().isFinishing()) return;

                // status is tested first, so location is only read on success; an empty key is
                // also treated as a failure.
                if (status != STATUS_OK || TextUtils.isEmpty(location.key)) {
                    DialogHelper.showMessageDialog(getActivity(), getString(R.string.error_dialog_title_weather), getString(R.string.error_dialog_weather));
                } else {
                    // WeatherUpdater.checkUpdate reads this key and skips the location lookup when
                    // it is present.
                    if (legalAgreed && privacyAgreed) {
                        Prefs.putString(getActivity(), "latest_weather_location_key", location.key);
                    }

                    // Both details and getphotos are requested here, whereas WeatherUpdater passes
                    // false for both.
                    weatherApi.getCurrentWeather(location.key, true, true,
                            new WeatherAPICallback<ArrayList<CurrentConditions>>() {

                                @Override
                                public void onResponse(
                                        @Nullable ArrayList<CurrentConditions> result, int status) {
                                    if (getActivity() == null || getActivity().isFinishing()) return;

                                    if (status != STATUS_OK) {
                                        DialogHelper.showMessageDialog(getActivity(), getString(R.string.error_dialog_title_weather), getString(R.string.error_dialog_weather));
                                        return;
                                    }

                                    // Only the first conditions entry is used; an empty list
                                    // leaves the views and preferences unchanged.
                                    if (!result.isEmpty()) {
                                        showWeatherInfo(result.get(0), location);

                                        // Should apply the legal agreement to the weather record processing.
                                        if (!legalAgreed) {
                                            return;
                                        }
                                        if (!privacyAgreed) {
                                            return;
                                        }
                                        // The raw icon id is stored, and
                                        // WeatherUpdater.getLatestWeatherPosterCode converts it to
                                        // a poster code when it is read; writing
                                        // last_update_weather restarts WeatherUpdater's one-hour
                                        // interval.
                                        int weatherCode = result.get(0).weatherIcon;
                                        Prefs.putLong(getActivity(), "last_update_weather", System.currentTimeMillis());
                                        Prefs.putInt(getActivity(), "latest_weather_number", weatherCode);
                                    }
                                }

                            });
                }
            }
        });
    }

    /**
     * Does nothing before onStart has created the provider, or while a permission request is
     * pending.
     */
    private void startLocationTracking() {
        if (locationProvider == null) {
            return;
        }
        if (!checkLocationPermission()) {
            return;
        }
        // With a provider on, a live fix and the delayed read below both lead to a fetch, so a fix
        // that arrives within 10 seconds gives two fetches for the same position.
        if (locationProvider.isEnabledProvider()) {
            locationProvider.startLocationUpdate(locationCallback);

            // After 10 seconds, fetch again for the position stored in preferences. The provider
            // updates it on each fix, so this also covers a fix that arrived in the meantime. Each
            // call creates a new single-thread pool, shut down once its task has run.
            ScheduledExecutorService fallback = Executors.newScheduledThreadPool(1);
            fallback.schedule(new Runnable() {
                @Override
                public void run() {
                    GeoPosition location = locationProvider.getLastLocation();
                    if (location != null) {
                        fetchWeatherForLocation(location);
                    } else {
                        if (lastLocation != null) {
                            fetchWeatherForLocation(lastLocation);
                        }
                        DialogHelper.showMessageDialog(getActivity()
                            , getString(R.string.error_dialog_title_gps)
                            , getString(R.string.error_dialog_gps));
                    }
                }
            }
                    , 10, TimeUnit.SECONDS);
            fallback.shutdown();
        } else {
            // With both providers off, the previous position is fetched again if there is one, and
            // the GPS error dialog is shown in either case.
            if (lastLocation != null) {
                fetchWeatherForLocation(lastLocation);
            }
            DialogHelper.showMessageDialog(getActivity(), getString(R.string.error_dialog_title_gps), getString(R.string.error_dialog_gps));
        }
    }

    /**
     * Prefers the localized place name and falls back to the English name when it is empty; the
     * weather view keeps its old text when the new text is empty.
     */
    private void showWeatherInfo(CurrentConditions weather, Location location) {
        StringBuilder sb = new StringBuilder();
        sb.append(
                TextUtils.isEmpty(location.localizedName) ? location.englishName : location.localizedName
        );
        placeText.setText(sb);
        if (!TextUtils.isEmpty(weather.weatherText)) {
            weatherText.setText(weather.weatherText);
        }
        // epochTime is in seconds; multiplying by 1000L gives milliseconds in long arithmetic, so
        // 60 becomes 60000.
        dateText.setText(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM,
                Locale.getDefault()).format(new Date(weather.epochTime * 1000L)));
    }

    @Override
    public void onClick(View v) {
        // The update button is the only entry to the full chain; the other button only opens the
        // service's page.
        if (v.getId() == R.id.button_weather_update) {
            if (!checkLocationPermission()) {
                return;
            }
            checkPrivacyAgreement();
        } else if (v.getId() == R.id.button_accuweather) {
            AppHelper.openUrl(getActivity(), getString(R.string.url_accuweather));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_poster_weather, container, false);
        setToolBar((Toolbar) v.findViewById(R.id.toolbar));
        setToolbarTitle(R.string.poster_fragment_title_weather);
        showToolbarUpNavigation(true);
        v.findViewById(R.id.button_weather_update).setOnClickListener(this);
        v.findViewById(R.id.button_accuweather).setOnClickListener(this);
        placeText = (TextView) v.findViewById(R.id.text_update_place);
        weatherText = (TextView) v.findViewById(R.id.text_update_weather);
        dateText = (TextView) v.findViewById(R.id.text_update_date);
        ((TextView) v.findViewById(R.id.text_weather_info)).setText(String.format(
                getString(R.string.poster_info_weather),
                getString(R.string.poster_button_gps_update)));

        // Listeners are attached through a setter when a dialog is created, so dialogs found again
        // by tag after recreation get the same listeners here; without them, agreeing in a
        // restored dialog would not continue the chain.
        if (savedInstanceState != null) {
            Fragment f = getFragmentManager().findFragmentByTag(WeatherEulaDialog.class.getName());
            if (f != null) {
                ((WeatherEulaDialog)f).setPositiveButtonListener(legalClickListener);
            }
            f = getFragmentManager().findFragmentByTag(PrivacyPolicyDialog.class.getName());
            if (f != null) {
                ((PrivacyPolicyDialog)f).setPositiveButtonListener(privacyClickListener);
            }
        }

        // Below Android P, the screen title is also announced through ToastHelper.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            ToastHelper.announce(getContext(), getString(R.string.poster_fragment_title_weather));
        }

        return v;
    }

    /**
     * Stopping here ends any pending fix request; the provider object is replaced in the next
     * onStart.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (locationProvider != null) {
            locationProvider.stopLocationUpdate();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 1 marks a first request and code 2 a request after an earlier denial, as chosen in
        // checkLocationPermission.
        switch (requestCode) {
            case 1:
                // An empty result, as when the request is interrupted, ends handling without any
                // message.
                if (grantResults.length <= 0) {
                    break;
                }

                boolean locationDenied = false;
                // From Android 12 both entries are read, matching the two permissions requested,
                // and location counts as denied only when fine and coarse were both refused.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (grantResults[0] == PackageManager.PERMISSION_DENIED
                            && grantResults[1] == PackageManager.PERMISSION_DENIED) {
                        locationDenied = true;
                    }
                } else if (grantResults[0] == PackageManager.PERMISSION_DENIED ) {
                    locationDenied = true;
                }

                // Display error if permission is not granted
                if (locationDenied) {
                    FragmentActivity activity = getActivity();
                    // Error is not displayed if request dialog is displayed
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // do nothing
                    } else {
                        DialogHelper.showMessageDialogFromResources(activity,
                                    R.string.poster_button_gps_update,
                                    R.string.error_dialog_location_permission_denied_on_update_location);
                    }
                    break;
                }
                // Granted: continue as for request code 2

            case 2:
                // From Android 12 either permission is enough, so approximate location alone
                // continues the chain.
                boolean permissionGranted = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (grantResults.length > 0 &&
                            (grantResults[0] == PackageManager.PERMISSION_GRANTED
                            || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                        permissionGranted = true;
                    }
                } else {
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = true;
                    }
                }

                if (permissionGranted) {
                    // A grant resumes at the privacy step, the same point the update button
                    // reaches after its permission check.
                    checkPrivacyAgreement();
                }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new provider is created on every start from the application context, so it does not
        // hold on to the activity.
        locationProvider = new WeatherLocationProvider(getActivity().getApplicationContext());
        // This local hides the lastLocation field, which stays unchanged until a fetch runs.
        GeoPosition lastLocation = locationProvider.getLastLocation();
        // Reads the preferences rather than the fields, because the fields are only set during
        // this instance's chain; earlier agreement therefore still shows weather on return.
        if (Prefs.getBoolean2(getActivity(), "new_privacypolicy_agreed", false) &&
            Prefs.getBoolean2(getActivity(), "accuweather_legal_agreed", false)) {
            if (lastLocation != null) {
                fetchWeatherForLocation(lastLocation);
            }
        }
    }

}
