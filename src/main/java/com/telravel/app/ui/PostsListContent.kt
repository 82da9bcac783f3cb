/*
 * Builds a lazy list's contents as a function object: a header, then one card per post, then a
 * footer. Apart from the post list, screen state arrives as MutableState holders and callbacks.
 * These are handed on to the header and footer, not read here.
 */
package com.telravel.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.telravel.app.data.ApiClient
import com.telravel.app.data.Post
import kotlinx.coroutines.CoroutineScope

/** LazyColumn 内容：header + 帖子列表 + loading-more 区块 */
    internal class PostsListContent(
        private val totalState: MutableState<Int>,
        private val onCreate: () -> Unit,
        private val reloadState: MutableState<Int>,
        private val listState: MutableState<List<Post>>,
        private val onOpen: (Long) -> Unit,
        private val moreErrorState: MutableState<String>,
        private val scope: CoroutineScope,
        private val loadingMoreState: MutableState<Boolean>,
        private val api: ApiClient,
        private val onNeedLogin: () -> Unit,
        private val pageNoState: MutableState<Int>,
    ) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) = with(listScope) {
        item { PostsHeader(totalState, onCreate, reloadState) }
        // The list is read once and captured for both the keys and the item content
        val list = listState.value
        // Post ids act as item keys, so they must be unique within the list; duplicate keys make
        // the lazy list throw.
        items(list.size, key = { i -> list[i].id }) { i ->
            val post = list[i]
            PostCard(post, onClick = { onOpen(post.id) })
        }
        // The footer always sits after the last post and gets the same listState and pageNoState
        // holders the cards are read from.
        item {
            LoadingMoreFooter(
                moreErrorState, scope, loadingMoreState, listState,
                totalState, api, onNeedLogin, reloadState, pageNoState,
            )
        }
    }
}
