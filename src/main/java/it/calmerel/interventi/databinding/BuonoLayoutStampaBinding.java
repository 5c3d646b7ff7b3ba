/*
 * Holds typed references to the views of the R.layout.buono_layout_stampa layout, so callers can
 * fill in its text fields, lists, logo and signature without repeating lookups. Callers get an
 * instance from inflate, which inflates the layout and passes the root to bind, or from bind
 * directly on a tree that is already inflated. bind looks up each required id in a fixed order
 * under the root and builds the object only when every lookup succeeds. If a lookup fails, bind
 * throws and names that id. The root must itself be a LinearLayoutCompat, because bind casts it
 * and also exposes it as rootPrint; all fields are final and set once by the private constructor.
 */
package it.calmerel.interventi.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caverock.androidsvg.SVGImageView;

import it.calmerel.interventi.R;

/**
 * Implementing ViewBinding lets generic code reach the tree through getRoot. Because the
 * constructor is private, instances can only come from bind, directly or through inflate.
 */
public final class BuonoLayoutStampaBinding implements ViewBinding {
  /**
   * The inflated layout root, returned by getRoot. It is the same object as rootPrint, since bind
   * passes the one cast root for both.
   */
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final TextView aziendaIndirizzo;

  @NonNull
  public final TextView buonoDiLavoro;

  @NonNull
  public final TextView codiceOperatore;

  @NonNull
  public final TextView datetime;

  @NonNull
  public final TextView datetimehm;

  @NonNull
  public final TextView dirittoChiamata;

  @NonNull
  public final LinearLayout dirittoChiamataLayout;

  @NonNull
  public final TextView esito;

  @NonNull
  public final LinearLayoutCompat esitoLayout;

  /**
   * An SVGImageView from the AndroidSVG library, so this view can render SVG content as well as
   * ordinary drawables.
   */
  @NonNull
  public final SVGImageView firma;

  @NonNull
  public final FrameLayout firmaArea;

  @NonNull
  public final AppCompatImageView imageLogo;

  @NonNull
  public final TextView indirizzo;

  @NonNull
  public final LinearLayout infoLayoutContainer;

  /**
   * Like listCodiciChiusura, this RecyclerView shows no rows until the caller gives it an adapter
   * and a layout manager; the binding sets neither.
   */
  @NonNull
  public final RecyclerView listArticoli;

  @NonNull
  public final RecyclerView listCodiciChiusura;

  @NonNull
  public final LinearLayout logoLayoutContainer;

  @NonNull
  public final TextView manodopera;

  @NonNull
  public final LinearLayout manodoperaLayout;

  @NonNull
  public final TextView materiale;

  @NonNull
  public final LinearLayout materialeLayout;

  @NonNull
  public final TextView nomeIncaricato;

  @NonNull
  public final TextView nomeOperatore;

  @NonNull
  public final TextView noteIntervento;

  @NonNull
  public final LinearLayoutCompat noteInterventoLayout;

  @NonNull
  public final LinearLayout numberLayoutContainer;

  @NonNull
  public final TextView numeroBuono;

  @NonNull
  public final TextView pagamento;

  @NonNull
  public final LinearLayout pagamentoLayout;

  @NonNull
  public final TextView riferimentoImpianto;

  /**
   * Not found by id: bind assigns it the root view itself, so rootPrint and getRoot() return the
   * same view.
   */
  @NonNull
  public final LinearLayoutCompat rootPrint;

  @NonNull
  public final TextView speseViaggio;

  @NonNull
  public final LinearLayout speseViaggioLayout;

  @NonNull
  public final LinearLayoutCompat tipoPagamentoLayout;

  @NonNull
  public final TextView totale;

  /**
   * Only stores its arguments. Most parameters share the type TextView or LinearLayout, so if
   * their order drifted from the call in bind the code would still compile but fields would point
   * at the wrong views.
   */
  private BuonoLayoutStampaBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull TextView aziendaIndirizzo, @NonNull TextView buonoDiLavoro,
      @NonNull TextView codiceOperatore, @NonNull TextView datetime, @NonNull TextView datetimehm,
      @NonNull TextView dirittoChiamata, @NonNull LinearLayout dirittoChiamataLayout,
      @NonNull TextView esito, @NonNull LinearLayoutCompat esitoLayout, @NonNull SVGImageView firma,
      @NonNull FrameLayout firmaArea, @NonNull AppCompatImageView imageLogo,
      @NonNull TextView indirizzo, @NonNull LinearLayout infoLayoutContainer,
      @NonNull RecyclerView listArticoli, @NonNull RecyclerView listCodiciChiusura,
      @NonNull LinearLayout logoLayoutContainer, @NonNull TextView manodopera,
      @NonNull LinearLayout manodoperaLayout, @NonNull TextView materiale,
      @NonNull LinearLayout materialeLayout, @NonNull TextView nomeIncaricato,
      @NonNull TextView nomeOperatore, @NonNull TextView noteIntervento,
      @NonNull LinearLayoutCompat noteInterventoLayout,
      @NonNull LinearLayout numberLayoutContainer, @NonNull TextView numeroBuono,
      @NonNull TextView pagamento, @NonNull LinearLayout pagamentoLayout,
      @NonNull TextView riferimentoImpianto, @NonNull LinearLayoutCompat rootPrint,
      @NonNull TextView speseViaggio, @NonNull LinearLayout speseViaggioLayout,
      @NonNull LinearLayoutCompat tipoPagamentoLayout, @NonNull TextView totale) {
    this.rootView = rootView;
    this.aziendaIndirizzo = aziendaIndirizzo;
    this.buonoDiLavoro = buonoDiLavoro;
    this.codiceOperatore = codiceOperatore;
    this.datetime = datetime;
    this.datetimehm = datetimehm;
    this.dirittoChiamata = dirittoChiamata;
    this.dirittoChiamataLayout = dirittoChiamataLayout;
    this.esito = esito;
    this.esitoLayout = esitoLayout;
    this.firma = firma;
    this.firmaArea = firmaArea;
    this.imageLogo = imageLogo;
    this.indirizzo = indirizzo;
    this.infoLayoutContainer = infoLayoutContainer;
    this.listArticoli = listArticoli;
    this.listCodiciChiusura = listCodiciChiusura;
    this.logoLayoutContainer = logoLayoutContainer;
    this.manodopera = manodopera;
    this.manodoperaLayout = manodoperaLayout;
    this.materiale = materiale;
    this.materialeLayout = materialeLayout;
    this.nomeIncaricato = nomeIncaricato;
    this.nomeOperatore = nomeOperatore;
    this.noteIntervento = noteIntervento;
    this.noteInterventoLayout = noteInterventoLayout;
    this.numberLayoutContainer = numberLayoutContainer;
    this.numeroBuono = numeroBuono;
    this.pagamento = pagamento;
    this.pagamentoLayout = pagamentoLayout;
    this.riferimentoImpianto = riferimentoImpianto;
    this.rootPrint = rootPrint;
    this.speseViaggio = speseViaggio;
    this.speseViaggioLayout = speseViaggioLayout;
    this.tipoPagamentoLayout = tipoPagamentoLayout;
    this.totale = totale;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and does not attach. LayoutInflater then has no parent to build layout
   * params from, so the root's layout_* attributes are not applied until the caller adds the view
   * to a container.
   */
  @NonNull
  public static BuonoLayoutStampaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Precondition: when attachToParent is true, parent must be non-null, or parent.addView throws a
   * NullPointerException. When parent is given, it is used to build the root's layout params even
   * if the root is not attached.
   */
  @NonNull
  public static BuonoLayoutStampaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so inflate returns the layout root itself rather than
    // parent, which is the view bind needs. Attaching is then done explicitly below.
    View root = inflater.inflate(R.layout.buono_layout_stampa, parent, false);
    if (attachToParent) {
      // addView with no index appends the root as the parent's last child.
      parent.addView(root);
    }
    // A missing required view makes bind throw, and the exception passes straight out of inflate;
    // if attachToParent was true, the root has already been added to parent by then.
    return bind(root);
  }

  /**
   * Precondition: rootView must be a LinearLayoutCompat. Otherwise a ClassCastException is thrown
   * at the rootPrint cast, or at the constructor call if an earlier lookup fails first, in which
   * case the NullPointerException below wins.
   */
  @NonNull
  public static BuonoLayoutStampaBinding bind(@NonNull View rootView) {
    // Always holds the id currently being looked up, so when a lookup fails the code after the
    // block knows which id to report.
    int id;
    // Labeled block: each failed lookup breaks out of it, which skips the return and falls through
    // to the throw. Lookups run in the order written, so only the first missing id is reported.
    missingId: {
      id = R.id.azienda_indirizzo;
      // findChildViewById searches the views under rootView, not rootView itself, and returns null
      // when none has the id. The result is cast to the declared type, so a view with this id but
      // another class throws ClassCastException instead of being reported as missing.
      TextView aziendaIndirizzo = ViewBindings.findChildViewById(rootView, id);
      if (aziendaIndirizzo == null) {
        break missingId;
      }

      id = R.id.buono_di_lavoro;
      TextView buonoDiLavoro = ViewBindings.findChildViewById(rootView, id);
      if (buonoDiLavoro == null) {
        break missingId;
      }

      id = R.id.codiceOperatore;
      TextView codiceOperatore = ViewBindings.findChildViewById(rootView, id);
      if (codiceOperatore == null) {
        break missingId;
      }

      id = R.id.datetime;
      TextView datetime = ViewBindings.findChildViewById(rootView, id);
      if (datetime == null) {
        break missingId;
      }

      id = R.id.datetimehm;
      TextView datetimehm = ViewBindings.findChildViewById(rootView, id);
      if (datetimehm == null) {
        break missingId;
      }

      id = R.id.diritto_chiamata;
      TextView dirittoChiamata = ViewBindings.findChildViewById(rootView, id);
      if (dirittoChiamata == null) {
        break missingId;
      }

      id = R.id.diritto_chiamata_layout;
      LinearLayout dirittoChiamataLayout = ViewBindings.findChildViewById(rootView, id);
      if (dirittoChiamataLayout == null) {
        break missingId;
      }

      id = R.id.esito;
      TextView esito = ViewBindings.findChildViewById(rootView, id);
      if (esito == null) {
        break missingId;
      }

      id = R.id.esito_layout;
      LinearLayoutCompat esitoLayout = ViewBindings.findChildViewById(rootView, id);
      if (esitoLayout == null) {
        break missingId;
      }

      id = R.id.firma;
      // The lookup fails unless the view with this id is an SVGImageView or a subclass; a plain
      // ImageView under the same id would throw ClassCastException here.
      SVGImageView firma = ViewBindings.findChildViewById(rootView, id);
      if (firma == null) {
        break missingId;
      }

      id = R.id.firmaArea;
      FrameLayout firmaArea = ViewBindings.findChildViewById(rootView, id);
      if (firmaArea == null) {
        break missingId;
      }

      id = R.id.image_logo;
      AppCompatImageView imageLogo = ViewBindings.findChildViewById(rootView, id);
      if (imageLogo == null) {
        break missingId;
      }

      id = R.id.indirizzo;
      TextView indirizzo = ViewBindings.findChildViewById(rootView, id);
      if (indirizzo == null) {
        break missingId;
      }

      id = R.id.info_layout_container;
      LinearLayout infoLayoutContainer = ViewBindings.findChildViewById(rootView, id);
      if (infoLayoutContainer == null) {
        break missingId;
      }

      id = R.id.listArticoli;
      RecyclerView listArticoli = ViewBindings.findChildViewById(rootView, id);
      if (listArticoli == null) {
        break missingId;
      }

      id = R.id.listCodiciChiusura;
      RecyclerView listCodiciChiusura = ViewBindings.findChildViewById(rootView, id);
      if (listCodiciChiusura == null) {
        break missingId;
      }

      id = R.id.logo_layout_container;
      LinearLayout logoLayoutContainer = ViewBindings.findChildViewById(rootView, id);
      if (logoLayoutContainer == null) {
        break missingId;
      }

      id = R.id.manodopera;
      TextView manodopera = ViewBindings.findChildViewById(rootView, id);
      if (manodopera == null) {
        break missingId;
      }

      id = R.id.manodopera_layout;
      LinearLayout manodoperaLayout = ViewBindings.findChildViewById(rootView, id);
      if (manodoperaLayout == null) {
        break missingId;
      }

      id = R.id.materiale;
      TextView materiale = ViewBindings.findChildViewById(rootView, id);
      if (materiale == null) {
        break missingId;
      }

      id = R.id.materiale_layout;
      LinearLayout materialeLayout = ViewBindings.findChildViewById(rootView, id);
      if (materialeLayout == null) {
        break missingId;
      }

      id = R.id.nomeIncaricato;
      TextView nomeIncaricato = ViewBindings.findChildViewById(rootView, id);
      if (nomeIncaricato == null) {
        break missingId;
      }

      id = R.id.nomeOperatore;
      TextView nomeOperatore = ViewBindings.findChildViewById(rootView, id);
      if (nomeOperatore == null) {
        break missingId;
      }

      id = R.id.note_intervento;
      TextView noteIntervento = ViewBindings.findChildViewById(rootView, id);
      if (noteIntervento == null) {
        break missingId;
      }

      id = R.id.note_intervento_layout;
      LinearLayoutCompat noteInterventoLayout = ViewBindings.findChildViewById(rootView, id);
      if (noteInterventoLayout == null) {
        break missingId;
      }

      id = R.id.number_layout_container;
      LinearLayout numberLayoutContainer = ViewBindings.findChildViewById(rootView, id);
      if (numberLayoutContainer == null) {
        break missingId;
      }

      id = R.id.numeroBuono;
      TextView numeroBuono = ViewBindings.findChildViewById(rootView, id);
      if (numeroBuono == null) {
        break missingId;
      }

      id = R.id.pagamento;
      TextView pagamento = ViewBindings.findChildViewById(rootView, id);
      if (pagamento == null) {
        break missingId;
      }

      id = R.id.pagamento_layout;
      LinearLayout pagamentoLayout = ViewBindings.findChildViewById(rootView, id);
      if (pagamentoLayout == null) {
        break missingId;
      }

      id = R.id.riferimentoImpianto;
      TextView riferimentoImpianto = ViewBindings.findChildViewById(rootView, id);
      if (riferimentoImpianto == null) {
        break missingId;
      }

      // The root is cast here, partway through the lookups, rather than searched for. A root of
      // another class fails at this line only when every earlier id was found.
      LinearLayoutCompat rootPrint = (LinearLayoutCompat) rootView;

      id = R.id.spese_viaggio;
      TextView speseViaggio = ViewBindings.findChildViewById(rootView, id);
      if (speseViaggio == null) {
        break missingId;
      }

      id = R.id.spese_viaggio_layout;
      LinearLayout speseViaggioLayout = ViewBindings.findChildViewById(rootView, id);
      if (speseViaggioLayout == null) {
        break missingId;
      }

      id = R.id.tipo_pagamento_layout;
      LinearLayoutCompat tipoPagamentoLayout = ViewBindings.findChildViewById(rootView, id);
      if (tipoPagamentoLayout == null) {
        break missingId;
      }

      id = R.id.totale;
      TextView totale = ViewBindings.findChildViewById(rootView, id);
      if (totale == null) {
        break missingId;
      }

      // This second cast of the same root fills rootView, while rootPrint already holds it, so
      // both fields refer to one object.
      return new BuonoLayoutStampaBinding((LinearLayoutCompat) rootView, aziendaIndirizzo,
          buonoDiLavoro, codiceOperatore, datetime, datetimehm, dirittoChiamata,
          dirittoChiamataLayout, esito, esitoLayout, firma, firmaArea, imageLogo, indirizzo,
          infoLayoutContainer, listArticoli, listCodiciChiusura, logoLayoutContainer, manodopera,
          manodoperaLayout, materiale, materialeLayout, nomeIncaricato, nomeOperatore,
          noteIntervento, noteInterventoLayout, numberLayoutContainer, numeroBuono, pagamento,
          pagamentoLayout, riferimentoImpianto, rootPrint, speseViaggio, speseViaggioLayout,
          tipoPagamentoLayout, totale);
    }
    // Turns the numeric id left by the failed lookup into its full resource name. For example, if
    // esito_layout is absent, id still equals R.id.esito_layout and the name ends in
    // "id/esito_layout".
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is unchecked, so callers of bind and inflate are not forced to handle it. The
    // message names only the first missing view, even when several are absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
