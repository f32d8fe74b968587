/*
 * Lays out a result card's body: a row with a tinted icon and the title, a 12dp gap, then the
 * caller's content, all inside one column padded by 16dp.
 */
package app.rial.sample

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

// Card body: an icon and title row above the caller's content.
@Composable
internal fun ColumnScope.ResultCardContent(
    content: @Composable ColumnScope.() -> Unit,
    icon: ImageVector,
    isError: Boolean,
    title: String,
) {
    // The padding belongs to this inner column, so it frames both the header row and the caller's
    // content. content() resolves to this column's scope rather than the outer receiver.
    Column(
        modifier = Modifier.padding(16.dp), content = {
            Row(
                verticalAlignment = Alignment.CenterVertically, content = {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        tint = if (isError) {
                            // Only the tint changes when isError is true. The icon has a null
                            // content description, so accessibility services hear just the title.
                            MaterialTheme.colorScheme.error
                        } else {
                            // Non-error results use the theme's primary color.
                            MaterialTheme.colorScheme.primary
                        }
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(text = title, style = MaterialTheme.typography.titleLarge)
                }
            )
            Spacer(modifier = Modifier.height(12.dp))
            content()
        }
    )
}
