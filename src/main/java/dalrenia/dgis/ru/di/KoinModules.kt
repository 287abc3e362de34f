/*
 * Declares Koin modules binding view models, shared services and an SDK wrapper, where each get()
 * resolves from all modules loaded together.
 */
package dalrenia.dgis.ru.di

import android.content.Context
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import dalrenia.dgis.ru.firebase.FirebaseClient
import dalrenia.dgis.ru.firebase.PushRegistratorService
import dalrenia.dgis.ru.sdk.SpaySdkWrapper
import dalrenia.dgis.ru.ui.DeeplinkDispatcher
import dalrenia.dgis.ru.ui.MainViewModel
import dalrenia.dgis.ru.ui.fragment.WebViewViewModel

val viewModelModule = module {
    // Each owner gets its own instance that survives configuration changes, unlike single.
    viewModel<MainViewModel> { MainViewModel(get()) }
    viewModel<WebViewViewModel> { WebViewViewModel(get()) }
}

val uiModule = module {
    single<DeeplinkDispatcher> { DeeplinkDispatcher() }
    single<FirebaseClient> { FirebaseClient() }
    single<PushRegistratorService> { PushRegistratorService(get()) }
}

val sdkModule = module {
    // Resolution fails on first request unless a Context is registered elsewhere.
    single<SpaySdkWrapper> { SpaySdkWrapper(get<Context>()) }
}
