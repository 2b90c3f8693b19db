// Stand-in for a view model with no state (androidx.lifecycle glue).
package viewmodels

import androidx.lifecycle.ViewModel

class EmptyViewModel : ViewModel()
