// Stand-in for a view model with no state (androidx.lifecycle glue).
package viewmodels

import androidx.lifecycle.S_2

class EmptyViewModel : S_2()
