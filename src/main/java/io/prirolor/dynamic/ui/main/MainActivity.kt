/*
 * Hosts the app's navigation graph inside a drawer layout, and ties the toolbar, drawer,
 * system-bar padding and snackbar messages to navigation and view-model events. onCreate installs
 * the splash screen, turns on edge-to-edge drawing and inflates the binding before wiring
 * navigation, insets and observers, since every setup step reads the binding. Sign-in is driven by
 * the view model: its sign-in event launches the Google sign-in intent, the activity result goes
 * back to the view model, and its result event comes back here as a snackbar. Drawer items either
 * navigate inside the app or open external web pages.
 */
package io.prirolor.dynamic.ui.main

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.material.snackbar.Snackbar
import dagger.hilt.android.AndroidEntryPoint
import io.prirolor.dynamic.AppNavDirections
import io.prirolor.dynamic.R
import io.prirolor.dynamic.billing.BillingViewModel
import io.prirolor.dynamic.databinding.ActivityMainBinding
import io.prirolor.dynamic.ktx.fetchColor
import io.prirolor.dynamic.ktx.fetchNavController
import io.prirolor.dynamic.model.SnackMessage
import io.prirolor.shared.livedata.EventObserver
import io.prirolor.shared.models.AppResultError
import io.prirolor.shared.models.AppResultLoading
import io.prirolor.shared.models.AppResultSuccess

@AndroidEntryPoint(AppCompatActivity::class)
class MainActivity : Hilt_MainActivity() {

    private lateinit var binding: ActivityMainBinding
    private val viewModel: MainViewModel by viewModels()

    private val billing: BillingViewModel by viewModels()

    /**
     * The toolbar is hidden on launchDest destinations, and topLevelDest destinations show no Up
     * arrow.
     */
    private val launchDest = setOf(R.id.launch_dest, R.id.intro_dest)
    private val topLevelDest = setOf(R.id.launch_dest, R.id.home_dest)

    internal val navController by lazy { fetchNavController(R.id.main_host_fragment) }
    /**
     * This is lazy because it reads binding.mainDrawer, which exists only after onCreate inflates
     * the layout. The fallback listener returns false, so nothing else handles Up when navigateUp
     * cannot go further.
     */
    private val appBarConfiguration by lazy {
        AppBarConfiguration.Builder(topLevelDest)
            .setOpenableLayout(binding.mainDrawer)
            .setFallbackOnNavigateUpListener { false }
            .build()
    }

    private val signInOptions by lazy { createGoogleSignInRequest() }
    private val signInClient by lazy { GoogleSignIn.getClient(this, signInOptions) }
    /**
     * Registration happens at construction, before the activity starts, as the Activity Result API
     * requires. The callback hands the raw ActivityResult to the view model.
     */
    private val signInResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { viewModel.onSignIn(it) }


    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen is called before super.onCreate, as the splash screen library
        // requires.
        installSplashScreen()
        // Content draws behind the system bars, so setupInsets must add padding back.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        billing.injectLifecycle(this)

        setupNavigation()
        setupInsets()
        setupObservers()
    }


    private fun setupNavigation() {
        val startDest = navController.currentDestination
        Log.d(TAG, "setupNavigation: start dest: ${startDest?.displayName}")
        binding.mainToolbar.setupWithNavController(navController, appBarConfiguration)

        navController.addOnDestinationChangedListener { _, destination, _ ->
            Log.d(TAG, "setupNavigation: new dest: ${destination.displayName}")

            // INVISIBLE keeps the toolbar's layout space. Visibility is restored only if it was
            // hidden, for example when moving from intro_dest to home_dest.
            if (destination.id in launchDest) binding.mainToolbar.visibility = INVISIBLE
            else if (binding.mainToolbar.visibility == INVISIBLE) binding.mainToolbar.visibility =
                VISIBLE

            // The drawer can be swiped open only on home_dest. On every other destination it stays
            // locked closed.
            val lockMode =
                if (destination.id == R.id.home_dest) DrawerLayout.LOCK_MODE_UNLOCKED
                else DrawerLayout.LOCK_MODE_LOCKED_CLOSED
            binding.mainDrawer.setDrawerLockMode(lockMode)
        }
        setupNavDrawer()
    }


    private fun setupInsets() {
        // Padding is reapplied on each insets dispatch: the top inset goes to the toolbar and the
        // drawer header, and the bottom inset goes to the drawer footer. Returning insets
        // unconsumed lets child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val stBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.mainToolbar.setPadding(0, stBars.top, 0, 0)
            binding.mainNavView.getHeaderView(0).apply { setPadding(0, stBars.top, 0, 0) }
            binding.drawerFooter.root.apply { setPadding(0, 0, 0, stBars.bottom) }

            insets
        }
    }


    private fun setupObservers() {

        viewModel.snackMessage.observe(this) { showMessage(it) }

        viewModel.singInEvent.observe(this, EventObserver {
            // The drawer is closed before the sign-in screen is launched over the activity.
            binding.mainDrawer.closeDrawer(GravityCompat.START, true)
            signInResult.launch(signInClient.signInIntent)
        })

        viewModel.signInResult.observe(this, EventObserver {
            when (it) {
                is AppResultSuccess -> showMessage(SnackMessage("You have been granted unlimited subscription", false))
                is AppResultError -> showMessage(SnackMessage(it.msg ?: it.msgResId?.let(::getString) ?: it.ex?.message, true))
                is AppResultLoading -> {}
            }
        })

    }


    private fun showMessage(snackMessage: SnackMessage) {
        // A null message produces no snackbar at all.
        snackMessage.msg?.let { message ->
            val snackbar = Snackbar.make(binding.root, message, Snackbar.LENGTH_LONG)
                .setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE)
            // Only error messages get the custom background and the inverse text colour. Other
            // messages keep the default style.
            if (snackMessage.isError) {
                snackbar.view.let {
                    it.setBackgroundResource(R.drawable.bg_snackbar)
                }
                snackbar.setTextColor(fetchColor(R.color.colorOnSurfaceInverse))
            }
            snackbar.show()
        }
    }

    private fun setupNavDrawer() {
        // Every item tap closes the drawer first. Returning false leaves the tapped item
        // unselected in the menu.
        binding.mainNavView.setNavigationItemSelectedListener {
            binding.mainDrawer.closeDrawer(GravityCompat.START, true)
            when (it.itemId) {
                R.id.subscription_dest -> {
                    // Navigation starts 200 ms later, after the drawer has begun to close.
                    binding.mainDrawer.postDelayed({
                        navController.navigate(AppNavDirections.actionPro())
                    }, 200)
                }
                R.id.action_more -> {
                    onOpenWeb(LINK_MORE)
                }
                R.id.action_community -> {
                    onOpenWeb(LINK_COMMUNITY)
                }
                R.id.action_feedback -> {
                    onOpenWeb(LINK_FEEDBACK)
                }
                R.id.action_desktop -> {
                    onOpenWeb(LINK_DESKTOP)
                }
            }
            false
        }

        binding.drawerFooter.apply {
            actionTerms.setOnClickListener {
                binding.mainDrawer.closeDrawer(GravityCompat.START, true)
                onOpenWeb(LINK_TERMS)
            }
            actionPolicy.setOnClickListener {
                binding.mainDrawer.closeDrawer(GravityCompat.START, true)
                onOpenWeb(LINK_POLICY)
            }
            appVersion.text = getString(R.string.app_version, "4.0.5")
        }

        // The header is clickable only when the view model reports that sign-in is required.
        // Otherwise it has no click listener.
        if (viewModel.getSignInRequired()) {
            binding.mainNavView.getHeaderView(0).setOnClickListener { viewModel.onLogoClick() }
        }
    }


    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.main_host_fragment)
        // super.onSupportNavigateUp runs only when the nav controller cannot go up.
        return navController.navigateUp() || super.onSupportNavigateUp()
    }


    /**
     * These options request an ID token for the web_client_id string plus the user's email.
     * signInClient is built from them.
     */
    private fun createGoogleSignInRequest(): GoogleSignInOptions {
        return GoogleSignInOptions
            .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.web_client_id))
            .requestEmail()
            .build()
    }


    /**
     * Any exception from startActivity, such as no app handling ACTION_VIEW, is caught, so the tap
     * then does nothing.
     */
    private fun onOpenWeb(link: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        } catch (e: Exception) {
        }
    }


    /**
     * onPause, onStop and onDestroy only log before calling through to super.
     */
    override fun onPause() {
        Log.d(TAG, "onPause: ")
        super.onPause()
    }

    override fun onStop() {
        Log.d(TAG, "onStop: ")
        super.onStop()
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy: ")
        super.onDestroy()
    }


    /**
     * TAG is used for logging, and the link constants are the pages that onOpenWeb opens from the
     * drawer.
     */
    companion object {
        private const val TAG = "MainActivity"

        private const val LINK_DESKTOP = "https://vendor.example/desktop"
        private const val LINK_TERMS = "https://vendor.example/terms-of-use/"
        private const val LINK_POLICY = "https://vendor.example/privacy-policy/"
        private const val LINK_COMMUNITY = "https://www.vendor.example/mobile-community"
        private const val LINK_MORE = "https://www.vendor.example/mobile-manual"
        private const val LINK_FEEDBACK = "https://www.vendor.example/mobilefeedback"
    }

}
