// Stand-in for an entry owner marker type (only a parameter type in the app).
package entries

open class EntryOwner
