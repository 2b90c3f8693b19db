// Stand-in for Firebase's ComponentRegistrar interface (not served by any reachable registry).
package com.google.firebase.components

import components.ComponentSpec

interface ComponentRegistrar {
    val components: List<ComponentSpec>
}
