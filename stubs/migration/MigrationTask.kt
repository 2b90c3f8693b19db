// Stand-in for the holder of the persistence on which a data migration runs.
package migration

open class MigrationTask(@JvmField val store: Any?)
