Require Import Arith.

Lemma add_zero_r : forall n : nat, n + 0 = n.
Proof.
intros n.
induction n as [| n IHn].
reflexivity.
simpl.
rewrite IHn.
reflexivity.
Qed.

Lemma add_succ_r : forall n m : nat, n + S m = S (n + m).
Proof.
intros n m.
induction n as [| n IHn].
reflexivity.
simpl.
rewrite IHn.
reflexivity.
Qed.

Lemma zero_add : forall n : nat, 0 + n = n.
Proof. intros n. reflexivity. Qed.

Lemma mul_zero_r : forall n : nat, n * 0 = 0.
Proof.
intros n.
induction n as [| n IHn].
reflexivity.
simpl.
rewrite IHn.
reflexivity.
Qed.

Lemma add_zero_eq : forall n m : nat, n + 0 = m -> n = m.
Proof.
intros n m H.
rewrite add_zero_r in H.
exact H.
Qed.

Lemma double_plus : forall n : nat, 2 * n = n + n.
Proof.
intros n.
assert (H2 : 2 * n = n + (n + 0)).
reflexivity.
rewrite H2; rewrite add_zero_r.
reflexivity.
Qed.

Lemma pred_succ_or_zero : forall n : nat, n = 0 \/ S (pred n) = n.
Proof.
intros n.
destruct n; [ left; reflexivity | right; reflexivity ].
Qed.
