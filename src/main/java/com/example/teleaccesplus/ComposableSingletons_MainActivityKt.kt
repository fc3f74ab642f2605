/*
 * Holds fixed composable lambdas that screens can reuse instead of rebuilding them on each
 * recomposition: the app root, text labels, two decorative cards and help entries. themedApp wraps
 * appContent, which draws TeleAccessPlusScreens, in a dark Material 3 color scheme, so it is the
 * single entry point for the whole UI. The lambdas' receiver types decide where each one fits:
 * RowScope labels suit row-based content slots, ColumnScope and BoxScope cards suit those layouts,
 * and LazyItemScope entries suit lazy list items. Each property is created once with the object
 * and keeps the same instance afterwards.
 */
package com.example.teleaccesplus

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Compose-generated singletons for lambdas that capture nothing.
@Suppress("MemberVisibilityCanBePrivate")
internal object ComposableSingletons_MainActivityKt {
  val appContent : @Composable () -> Unit = { TeleAccessPlusScreens() }

  /**
   * appContent is read when this lambda runs, not when the object is built, so declaration order
   * inside the object has no effect here. Only primary, background and surface are overridden;
   * every other role keeps darkColorScheme's defaults.
   */
  val themedApp : @Composable () -> Unit = {
      MaterialTheme(
          colorScheme = darkColorScheme(
              primary = Blue,
              background = Background,
              surface = Panel,
          ),
      ) { appContent() }
  }

  val usernameLabel : @Composable () -> Unit = {
      Text("Nom d'utilisateur")
  }

  val passwordLabel : @Composable () -> Unit = {
      Text("Mot de passe")
  }

  /**
   * The RowScope receiver lets this label be passed directly to any slot typed as a RowScope
   * content lambda.
   */
  val clearCredentialsLabel : @Composable RowScope.() -> Unit = {
      Text("Effacer les identifiants mémorisés", color = Gray)
  }

  val quitTitle : @Composable () -> Unit = {
      Text("Quitter TéléAccès+")
  }

  val quitQuestion : @Composable () -> Unit = {
      Text("Voulez-vous vraiment fermer l’application ?")
  }

  val quitLabel : @Composable RowScope.() -> Unit = {
      Text("QUITTER")
  }

  val cancelLabel : @Composable RowScope.() -> Unit = {
      Text("ANNULER")
  }

  /**
   * Same glyph as loginQuitIcon; the two differ only in size, 22sp against 20sp.
   */
  val homeQuitIcon : @Composable RowScope.() -> Unit = {
      Text("⇥", color = Gray, fontSize = 22.sp)
  }

  val loginQuitIcon : @Composable RowScope.() -> Unit = {
      Text("⇥", color = Gray, fontSize = 20.sp)
  }

  /**
   * Background comes before padding in the modifier chain, so the gradient fills the full box
   * while the content is inset by 16dp on every side.
   */
  val brandCard : @Composable ColumnScope.() -> Unit = {
      Box(
          modifier = Modifier
          .fillMaxSize()
          .background(
              brush = Brush.verticalGradient(
                  colors = listOf(Color(0xFF071522), Color(0xFF06101B), Color(0xFF0B2340))
              ),
          )
          .padding(16.dp),
          contentAlignment = Alignment.TopStart,
      ) {
          // The stacked content totals 118dp for the image, 12dp and 8dp of spacing, plus the two
          // text rows, and it is centred vertically within the padded box.
          Column(
              modifier = Modifier.fillMaxSize(),
              verticalArrangement = Arrangement.Center,
              horizontalAlignment = Alignment.CenterHorizontally,
          ) {
              // Crop fills the 118dp square and cuts off any overflow, and the clip then rounds
              // that square's corners by 24dp.
              Image(
                  painter = painterResource(R.drawable.teleacces_launcher),
                  contentDescription = "TéléAccès+",
                  modifier = Modifier
                  .size(118.dp)
                  .clip(RoundedCornerShape(24.dp)),
                  contentScale = ContentScale.Crop,
              )
              Spacer(Modifier.height(12.dp))
              // Bottom alignment lines up the bottom edges of the 25sp word and the larger 28sp
              // plus sign, so the plus sits level with the word's bottom rather than with its top.
              Row(
                  verticalAlignment = Alignment.Bottom,
                  horizontalArrangement = Arrangement.Start,
              ) {
                  Text("TéléAccès", color = White, fontSize = 25.sp, fontWeight = FontWeight.Bold)
                  Text("+", color = Blue, fontSize = 28.sp, fontWeight = FontWeight.Bold)
              }
              Spacer(Modifier.height(8.dp))
              Text("Votre divertissement au même endroit", color = Gray, fontSize = 12.sp)
          }
      }
  }

  /**
   * Clip comes before background, so the gradient itself gets the 13dp rounded corners rather than
   * a square fill.
   */
  val liveTvCard : @Composable BoxScope.() -> Unit = {
      Box(
          modifier = Modifier
          .fillMaxSize()
          .clip(shape = RoundedCornerShape(13.dp))
          .background(
              brush = Brush.verticalGradient(
                  colors = listOf(Color(0xFF04111D), Color(0xFF082A45), Color(0xFF06111D))
              ),
          ),
          contentAlignment = Alignment.TopStart,
      ) {
          // The emblem is fixed at 190 by 126dp and centred, so a smaller card clips it rather
          // than scaling it.
          LiveTvEmblem(
              modifier = Modifier
              .align(Alignment.Center)
              .size(190.dp,126.dp),
          )
          // Padding appears twice on purpose: the first 10dp keeps the badge away from the card
          // edge, and the padding after background pads the text inside the coloured shape by 10dp
          // horizontally and 5dp vertically.
          Box(
              modifier = Modifier
              .align(Alignment.TopStart)
              .padding(10.dp)
              .background(
                  color = Color(0xE20B65D7),
                  shape = RoundedCornerShape(6.dp),
              )
              .padding(horizontal = 10.dp,vertical = 5.dp),
              contentAlignment = Alignment.TopStart,
          ) {
              Text(
                  "EN DIRECT",
                  color = White,
                  fontSize = 12.sp,
                  fontWeight = FontWeight.Bold,
              )
          }
      }
  }

  /**
   * This is the only label here whose text is not fixed; it reads LocalAppLanguage from the
   * composition and passes it with the key "back" to tr, so its text follows whatever language is
   * provided above it.
   */
  val backLabel : @Composable RowScope.() -> Unit = {
      Text("← ${tr(LocalAppLanguage.current, "back")}")
  }

  val removeFavoriteLabel : @Composable RowScope.() -> Unit = {
      Text("Retirer", color = Gold)
  }

  val usersButtonLabel : @Composable RowScope.() -> Unit = {
      Text("👥 Utilisateurs", color = White, fontWeight = FontWeight.Bold)
  }

  val countriesButtonLabel : @Composable RowScope.() -> Unit = {
      Text("🌎 Pays / chaînes", color = White, fontWeight = FontWeight.Bold)
  }

  val helpButtonLabel : @Composable RowScope.() -> Unit = {
      Text("? Aide", color = White, fontWeight = FontWeight.Bold)
  }

  val useUserLabel : @Composable RowScope.() -> Unit = {
      Text("UTILISER")
  }

  val addUserLabel : @Composable RowScope.() -> Unit = {
      Text("AJOUTER")
  }

  /**
   * This is a fixed notice, not a control with its own action; its wording and helpUsers both send
   * deletion requests to support.
   */
  val protectedDeletionLabel : @Composable RowScope.() -> Unit = {
      Text("SUPPRESSION PROTÉGÉE • CONTACTER WHATSAPP", color = Gold,fontSize = 12.sp)
  }

  /**
   * The LazyItemScope receiver lets each help entry be handed straight to a lazy list as item
   * content; every entry delegates to HelpCard with a fixed title and description.
   */
  val helpFreezes : @Composable LazyItemScope.() -> Unit = {
      HelpCard(
          title = "La télévision coupe ou gèle",
          description = "Le lecteur utilise un buffer automatique et tente de se reconnecter après une microcoupure. Faites d'abord le test de vitesse. Si vous êtes sous 20 Mb/s, corrigez la connexion Internet avant de réessayer.",
      )
  }

  val helpOneChannelCuts : @Composable LazyItemScope.() -> Unit = {
      HelpCard(
          title = "Le test est bon mais une chaîne coupe",
          description = "Essayez une autre chaîne. Si les autres fonctionnent bien, le problème peut venir de la source de cette chaîne. Revenez à la liste et ouvrez-la de nouveau.",
      )
  }

  val helpBlackScreen : @Composable LazyItemScope.() -> Unit = {
      HelpCard(
          title = "Écran noir ou chaîne qui ne démarre pas",
          description = "Revenez à la liste, sélectionnez une autre chaîne, puis réessayez. Vérifiez aussi que votre connexion Internet fonctionne.",
      )
  }

  val helpEpg : @Composable LazyItemScope.() -> Unit = {
      HelpCard(
          title = "Guide horaire / EPG",
          description = "Sélectionnez une chaîne et attendez quelques secondes. Le guide apparaît sous l'aperçu lorsque le serveur fournit les données EPG.",
      )
  }

  val helpCatchUp : @Composable LazyItemScope.() -> Unit = {
      HelpCard(
          title = "Rattrapage",
          description = "Le nombre de jours disponibles dépend du serveur et de la chaîne. L'application affiche le rattrapage seulement lorsqu'il est réellement offert.",
      )
  }

  val helpRecording : @Composable LazyItemScope.() -> Unit = {
      HelpCard(
          title = "Enregistrement",
          description = "Vérifiez que votre appareil dispose d'assez d'espace libre. Le bouton REC apparaît directement sur la ligne de chaque chaîne, à côté de l'étoile des favoris.",
      )
  }

  val helpUsers : @Composable LazyItemScope.() -> Unit = {
      HelpCard(
          title = "Utilisateurs et suppression",
          description = "Un abonnement ne peut pas être supprimé directement par le client. La demande passe par le support WhatsApp afin d'obtenir le code de confirmation.",
      )
  }

  val supportLabel : @Composable RowScope.() -> Unit = {
      Text("SUPPORT WHATSAPP", fontWeight = FontWeight.Black)
  }

  val siteLabel : @Composable RowScope.() -> Unit = {
      Text("SITE.EXAMPLE")
  }

  /**
   * A plain 10dp gap, shaped as a lazy item so a list can place it between or after the help
   * cards.
   */
  val helpSpacer : @Composable LazyItemScope.() -> Unit = {
      Spacer(Modifier.height(10.dp))
  }

  /**
   * showAllLabel and hideAllLabel carry opposite wording; which one appears is decided by the code
   * that uses them.
   */
  val showAllLabel : @Composable RowScope.() -> Unit = {
      Text("TOUT AFFICHER")
  }

  val hideAllLabel : @Composable RowScope.() -> Unit = {
      Text("TOUT MASQUER")
  }
}
