/*
 * Runs the login screen. setupUI wires the keyboard done action and the next button so both send
 * the trimmed email and password to LoginViewModel.login. setupCreate observes that view model's
 * login result and drives the activity's loading dialog, the stored token and the navigation. A
 * long press on the logo opens an input dialog and goes to the configuration screen only when the
 * text entered matches the fixed configuration password. The view binding exists only between
 * onCreateView and onDestroyView.
 */
package it.calmerel.interventi.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import dagger.hilt.android.AndroidEntryPoint
import it.calmerel.interventi.App
import it.calmerel.interventi.R
import it.calmerel.interventi.data.InputData
import it.calmerel.interventi.data.LoginViewModel
import it.calmerel.interventi.data.Status
import it.calmerel.interventi.databinding.StartBinding
import it.calmerel.interventi.models.LoginModel
import it.calmerel.interventi.util.messaggio
import it.calmerel.interventi.util.onDone
import it.calmerel.interventi.util.trim

@AndroidEntryPoint(BaseFragment::class)
class StartFragment : Hilt_StartFragment() {
    private var _binding: StartBinding? = null
    /**
     * Throws if read outside the view's lifetime, because _binding is null before inflation and
     * after onDestroyView.
     */
    private val binding get() = _binding!!

    val modelLogin: LoginViewModel by viewModels()


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = StartBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    override fun setupUI(savedInstanceState: Bundle?) {

        //Su long click di logo data una password di configurazione permette di andare sui parametri
        binding.logo.setOnLongClickListener {
            // This holder is passed to the dialog as its input field, and the OK callback reads
            // its text.
            val inputData = InputData("", "password")
            myActivity?.showMessage(
                "Configurazione",
                "Inserisci la password di configurazione",
                "OK",
                {
                    //Voglio vedere se è la password corretta
                    if(inputData.text == "0000")
                        findNavController().navigate(R.id.configFragment)
                },
                "Annulla",
                inputData
            )

            // Returning true consumes the long press, so no ordinary click follows it.
            true
        }

        binding.inputPassword.onDone {
            hideKeyboard()
            // Reuses the button's listener, so the done key and the button log in the same way.
            binding.buttonNext.performClick()
        }

        binding.buttonNext.setOnClickListener {
            modelLogin.login(
                LoginModel(
                    username = binding.inputEmail.trim(),
                    password = binding.inputPassword.trim()
                )
            )
        }
    }

    override fun setupCreate(savedInstanceState: Bundle?) {

        // The fragment itself is the lifecycle owner here, so the observer is not tied to the
        // view's lifetime.
        modelLogin.login.observe(this, Observer {
            if (it == null) return@Observer
            when (it.status) {
                //* LOADING */
                Status.LOADING -> {
                    myActivity?.loading?.show()
                }
                Status.SUCCESS -> {
                    myActivity?.loading?.dismiss()

                    // The login result's data becomes the app-wide token before the screen
                    // navigates away.
                    App.instance.token.value = it.data

                    myActivity?.goUserMainClean()
                }
                Status.ERROR -> {

                    myActivity?.loading?.dismiss()

                    // Only 401 and 403 show the bad-credentials message. Any other error,
                    // including a null error, goes to catchApiException.
                    if (it.error?.status == 401 || it.error?.status == 403) {
                        myActivity?.messaggio(message = getString(R.string.login_error_message), isError = true)
                    } else {
                        myActivity?.catchApiException(it.error)
                    }

                }
            }
        })

    }
}
