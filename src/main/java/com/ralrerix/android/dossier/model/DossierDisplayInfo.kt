/*
 * Merges two optional sources, a DossierItem and a SearchModel, into the strings and flags a
 * dossier row shows. Most getters take the DossierItem value when it is non-null, then fall back
 * to the SearchModel, and end at an empty string or false. Once the SearchModel is reached, its
 * null fields become an empty string rather than falling through. extraText, subtitle and
 * isFavorite read only the DossierItem. For isCertified and isRsdDossier, a present DossierItem
 * decides alone, even when it holds no certification data.
 */
package com.ralrerix.android.dossier.model

import com.ralrerix.android.MstrApplication
import com.ralrerix.android.dossier.search.model.SearchModel

class DossierDisplayInfo(
    val dossierInfo: DossierItem?,
    private val searchModel: SearchModel?
) {
    val certifiedDate: String
        get() {
            // A DossierItem with a null certifiedTime falls through to the search result's
            // certification date.
            dossierInfo?.let {
                it.certifiedTime?.let { return it }
            }
            searchModel?.let {
                it.certifiedInfo?.let {
                    return it.dateCertified ?: ""
                }
            }
            return ""
        }
    val certifierName: String
        get() {
            dossierInfo?.let {
                it.certifierFullName?.let { return it }
            }
            searchModel?.let {
                // Returns here even when certifier is null, giving an empty string rather than
                // reaching the final return.
                return it.certifiedInfo?.certifier?.fullName ?: ""
            }
            return ""
        }
    val description: String
        get() {
            dossierInfo?.let {
                it.description?.let { return it }
            }
            searchModel?.let {
                return it.description ?: ""
            }
            return ""
        }
    val iconPath: String
        get() {
            dossierInfo?.let {
                it.imageURL?.let { return it }
            }
            searchModel?.let {
                return it.iconPath ?: ""
            }
            return ""
        }
    val name: String
        get() {
            dossierInfo?.let {
                it.name?.let { return it }
            }
            searchModel?.let {
                return it.name ?: ""
            }
            return ""
        }
    val extraText: String?
        get() = dossierInfo?.displayId

    val ownerName: String
        get() {
            dossierInfo?.let {
                it.ownerName?.let { return it }
            }
            searchModel?.let {
                return it.owner?.name ?: ""
            }
            return ""
        }
    val projectId: String
        get() {
            dossierInfo?.let {
                it.projectID?.let { return it }
            }
            searchModel?.let {
                return it.projectId ?: ""
            }
            return ""
        }
    val id: String
        get() {
            dossierInfo?.let {
                it.targetID?.let { return it }
            }
            searchModel?.let {
                return it.id ?: ""
            }
            return ""
        }
    val dateModified: String
        get() {
            dossierInfo?.let {
                it.updateDate?.let { return it }
            }
            searchModel?.let {
                return it.dateModified ?: ""
            }
            return ""
        }
    val subtitle: String
        get() {
            dossierInfo?.let {
                // No SearchModel fallback, so rows built only from search results always get an
                // empty subtitle.
                return it.viewDate ?: ""
            }
            return ""
        }

    val isCertified: Boolean
        get() {
            // A present DossierItem answers outright, so the SearchModel is never consulted here.
            dossierInfo?.let {
                return it.isCertified
            }
            searchModel?.let {
                return it.certifiedInfo?.certified ?: false
            }
            return false
        }
    val isFavorite: Boolean
        get() = dossierInfo?.isInFavorite ?: false

    val isRsdDossier: Boolean
        get() {
            dossierInfo?.let {
                return it.canBeViewed()
            }
            searchModel?.let {
                return it.isRSD
            }
            // Defaults to true when both sources are null.
            return true
        }
    fun getShareLink(bookmarks: List<EmbeddedBookmark>?): String {
        dossierInfo?.let {
            return it.buildUrl(bookmarks)
        }
        searchModel?.let {
            val info = MstrApplication.getInstance().serverInfo
            // With serverKey K, projectId P and id D this yields "K/app/P/D/share"; bookmarks are
            // ignored on this path.
            return "%s/app/%s/%s/share".format(info.serverKey, it.projectId, it.id)
        }
        return ""
    }
}
