/*
 * Declares the Koin dependency graph. appModule holds app-wide singletons: the App, a PyTorch
 * segmentation Module loaded from assets, preference and analytics helpers, and a Repository.
 * viewModelsModule declares each screen's ViewModel. Definitions resolve one another by type, so
 * startKoin must load these modules with androidContext set before anything is injected.
 * Singletons are built once on first request; ViewModels are built per owner through Koin's
 * ViewModel support.
 */
package com.miderix.thebrowapp.modules

import android.app.Application
import android.util.Log
import com.miderix.thebrowapp.App
import com.miderix.thebrowapp.common.Constants
import com.miderix.thebrowapp.common.helpers.AnalyticsHelper
import com.miderix.thebrowapp.common.helpers.SharedPreferencesManager
import com.miderix.thebrowapp.common.helpers.assetFilePath
import com.miderix.thebrowapp.common.helpers.assetFilePath2
import com.miderix.thebrowapp.common.helpers.orEmpty
import com.miderix.thebrowapp.data.model.Repository
import com.miderix.thebrowapp.data.model.recreation.Product
import com.miderix.thebrowapp.ui.augmentation.AugmentationResultViewModel
import com.miderix.thebrowapp.ui.augmentation.AugmentationViewModel
import com.miderix.thebrowapp.ui.base.DummyViewModel
import com.miderix.thebrowapp.ui.confirmation.ConfirmationViewModel
import com.miderix.thebrowapp.ui.confirmation.capture.CaptureViewModel
import com.miderix.thebrowapp.ui.dashboard.DashboardViewModel
import com.miderix.thebrowapp.ui.face_analysis.AnalyzeImageViewModel
import com.miderix.thebrowapp.ui.face_analysis.FaceAnalysisViewModel
import com.miderix.thebrowapp.ui.face_analysis.tutorial.TutorialHowToViewModel
import com.miderix.thebrowapp.ui.feedback_form.FeedbackViewModel
import com.miderix.thebrowapp.ui.mastery.MasteryViewModel
import com.miderix.thebrowapp.ui.nickel_tour.NickelTourViewModel
import com.miderix.thebrowapp.ui.onboarding.OnBoardingViewModel
import com.miderix.thebrowapp.ui.profile.ProfileViewModel
import com.miderix.thebrowapp.ui.recreate.RecreateViewModel
import com.miderix.thebrowapp.ui.recreate.productdetails.ProductDetailsViewModel
import com.miderix.thebrowapp.ui.recreate.products.ProductsViewModel
import com.miderix.thebrowapp.ui.recreate.technique.StepByStepViewModel
import com.miderix.thebrowapp.ui.splash.SplashViewModel
import com.miderix.thebrowapp.ui.survey.SurveyViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import org.pytorch.Module

val appModule = module {
    // Registers the App held in App.instance so other definitions can resolve it by type.
    single { App.instance }

    // Koin builds this single lazily on the first request for the Module, so that first caller
    // bears the model load cost. The Path1 and Path2 logs report both helper paths, but only the
    // assetFilePath2 result is handed to Module.load.
    single {
        Log.d("Path1", get<Application>().applicationContext.assetFilePath(Constants.SEGMENTATION_MODEL_NAME))
        Log.d("Path2", get<Application>().applicationContext.assetFilePath2(Constants.SEGMENTATION_MODEL_NAME))
        Module.load(get<Application>().applicationContext.assetFilePath2(Constants.SEGMENTATION_MODEL_NAME))
    }

    // androidContext() returns the context given to startKoin and fails if none was set; the same
    // holds for AnalyticsHelper below.
    single {
        SharedPreferencesManager(androidContext())
    }

    single {
        AnalyticsHelper(androidContext())
    }

    single {
        Repository()
    }
}

/**
 * Each ViewModel is created through a ViewModelProvider, so one instance lives per owner and key,
 * survives configuration changes and is not shared across unrelated screens.
 */
val viewModelsModule = module(){
    viewModel {
        FaceAnalysisViewModel()
    }
    viewModel {
        AnalyzeImageViewModel()
    }
    viewModel {
        TutorialHowToViewModel()
    }

    viewModel {
        AugmentationViewModel()
    }

    viewModel {
        AugmentationResultViewModel()
    }

    viewModel {
        MasteryViewModel()
    }

    viewModel {
        RecreateViewModel()
    }

    viewModel {
        CaptureViewModel()
    }

   viewModel {
        ConfirmationViewModel()
    }

    viewModel {
        StepByStepViewModel()
    }

    viewModel {
        ProductsViewModel()
    }

    // Callers must supply a nullable Product via parametersOf; destructuring takes the first
    // parameter, and orEmpty is applied before it reaches the constructor.
    viewModel { (product : Product?) ->
        ProductDetailsViewModel(product.orEmpty())
    }

    viewModel {
        DummyViewModel()
    }

    viewModel {
        DashboardViewModel()
    }

    viewModel {
        SplashViewModel()
    }

    viewModel {
        NickelTourViewModel()
    }

    viewModel {
        SurveyViewModel()
    }

    viewModel {
        ProfileViewModel()
    }

    viewModel {
        OnBoardingViewModel()
    }

    viewModel {
        FeedbackViewModel()
    }



}
